/*
 * Returns the owner unchanged if its descriptor is nullable, otherwise wraps it in
 * NullableDescriptorWrapper.
 */
package descriptors.wrap

import owners.DescriptorOwner
import wrappers.NullableDescriptorWrapper

public fun DescriptorOwner.wrapIfNeeded(): DescriptorOwner {
    val d = descriptor
    return if (d.isNullable) this else NullableDescriptorWrapper(this)
}
