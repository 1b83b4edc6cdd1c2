package ru.talrefen.protectednotes.module.pref_premium

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.host.BaseActivity

/** The premium plans screen; promoId / path tell where the user came from. */
class PrefPremiumActivity : BaseActivity() {

    companion object {
        private const val EXTRA_PROMO_ID = "promo_id"

        @JvmStatic
        fun newIntent(context: Context, promoId: String?): Intent =
                Intent(context, PrefPremiumActivity::class.java).putExtra(EXTRA_PROMO_ID, promoId)

        @JvmStatic
        fun createIntent(activity: Activity, path: String?): Intent = newIntent(activity, path)
    }
}
