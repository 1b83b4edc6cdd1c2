// Stand-in for Google's oss-licenses plugin's OssLicensesMenuActivity (play-services-oss-licenses), which is
// not served here: a plain screen with nothing in it, so the about screen's licences row has a screen to open.
package com.google.android.gms.oss.licenses;

import android.app.Activity;

public class OssLicensesMenuActivity extends Activity {
}
