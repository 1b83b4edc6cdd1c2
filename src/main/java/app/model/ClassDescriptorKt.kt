/*
 * Looks up the class behind a descriptor: only a WrappedDescriptor yields a ClassId, taken from
 * its wrapped descriptor.
 */
package app.model

import wrappers.WrappedDescriptor
import resolvers.DescriptorResolver
import classes.ClassId

internal fun Descriptor.getClassDescriptor(): ClassId? {
    return if (this is WrappedDescriptor) wrapped.getClassDescriptor()
    else null
}

/**
 * Returns null when the descriptor has no ClassId or the resolver cannot resolve it.
 */
internal fun DescriptorResolver.resolveDescriptor(descriptor: Descriptor): Descriptor? {
    return descriptor.getClassDescriptor()?.let { clazz ->
        resolve(clazz)?.descriptor
    }
}
