/*
 * Saves and restores the state of every saved-state handle as one Bundle registered with a
 * SavedStateRegistry. d() merges the registry's restored bundle into c once, b(key) hands out and
 * removes per-key pieces of it, and saveState() writes whatever is left plus each live handle's
 * current state.
 */
package androidx.lifecycle

import android.os.Bundle
import androidx.savedstate.SavedStateRegistry

internal class B_2(
    savedStateRegistry: SavedStateRegistry,
    viewModelStoreOwner: ViewModelStoreOwner
) : SavedStateRegistry.SavedStateProvider {

    private val a: SavedStateRegistry = savedStateRegistry

    private val d: C_2 by lazy {
        viewModelStoreOwner.e()
    }

    private var c: Bundle? = null
    private var b = false

    override fun saveState(): Bundle {
        val result = Bundle()
        c?.let {
            result.putAll(it)
        }
        // Live handle state overwrites a leftover restored entry with the same key, and handles
        // returning Bundle.EMPTY are skipped.
        d.f().forEach { (key, handle) ->
            val savedState = handle.c().saveState()
            if (savedState != Bundle.EMPTY) {
                result.putBundle(key, savedState)
            }
        }
        // Clearing b lets the next d() consume restored state again.
        b = false
        return result
    }

    fun b(key: String): Bundle? {
        d()
        val state = c?.getBundle(key)
        c?.remove(key)
        // True when c is null or has just become empty.
        if (c?.isEmpty != false) {
            c = null
        }
        return state
    }

    fun d() {
        if (b) {
            return
        }
        val stateHandlesState = a
            .consumeRestoredStateForKey("androidx.lifecycle.internal.SavedStateHandlesProvider")
        val state = Bundle()
        c?.let {
            state.putAll(it)
        }
        stateHandlesState?.let {
            state.putAll(it)
        }
        c = state
        b = true
        // Touches the lazy holder so that it gets created.
        d
    }
}
