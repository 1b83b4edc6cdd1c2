package app.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's public licence key (X.509, base64); a key that
 * does not decode, or a signature that does not match, refuses the purchase.
 */
public final class PurchaseSecurity {

    private static final String TAG = "TAGG : PurchaseSecurity";

    private PurchaseSecurity() {
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Any empty argument refuses the purchase before any key is built.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // A key that is not valid base64 or not valid X.509 throws here and ends in the catch
            // below.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signed data is verified as its UTF-8 bytes.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature not verified", e);
            return false;
        }
    }
}
