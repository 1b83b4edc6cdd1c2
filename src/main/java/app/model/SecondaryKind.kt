/*
 * Four singleton kinds for receivers, parameters, type arguments and constants, under ElementKind.
 */
package app.model

sealed class SecondaryKind: ElementKind() {

    object ReceiverKind: SecondaryKind()
    object ParameterKind: SecondaryKind()
    object TypeArgumentKind: SecondaryKind()
    object ConstantKind: SecondaryKind()
}
