package common

/**
 * What the data protection settings screen asks of its host activity.
 */
interface ActivityCallbacks {

    /**
     * type: -1 none, 0 password, 1 PIN, 2 pattern; sdId: the additional protection mode to set up
     * with it (2 = fake password), 0 for none.
     */
    fun requestProtectionType(type: Int, sdId: Int)

    fun navigateBack()
}
