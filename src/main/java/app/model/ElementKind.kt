/*
 * Closed hierarchy of element kinds; each singleton prints and hashes by its simple class name.
 */
package app.model

sealed class ElementKind {

    object ModuleKind: ElementKind()
    object PackageKind: ElementKind()

    override fun toString() = this::class.simpleName!!

    override fun hashCode() = toString().hashCode()
}
