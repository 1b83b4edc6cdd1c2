/*
 * Five singleton kinds for callable elements, forming a closed subset of ElementKind.
 */
package app.model

sealed class CallableKind: ElementKind() {

    object ClassKind: CallableKind()
    object TypeKind: CallableKind()
    object ValueKind: CallableKind()
    object PropertyKind: CallableKind()
    object FunctionKind: CallableKind()
}
