/*
 * Shows a static progress layout while the host activity imports a backup. It keeps no state and
 * has no callbacks, and the host ignores Back while it is on screen.
 */
package ru.talrefen.protectednotes.module.pref_account.import_decrypted

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.talrefen.protectednotes.R

class ImportProgressFragment : Fragment() {

    companion object {

        fun newInstance(): ImportProgressFragment = ImportProgressFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_import_progress, container, false)
    }
}
