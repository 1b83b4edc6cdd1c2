// Stand-in for Google's User Messaging Platform (UMP) consent SDK's ConsentForm, which is not served here:
// the form type of UserMessagingPlatform.loadConsentForm (which never has one to give here).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    void show(Activity activity, OnConsentFormDismissedListener onDismissed);
}
