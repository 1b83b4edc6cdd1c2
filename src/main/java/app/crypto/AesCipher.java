/*
 * Wraps a Bouncy Castle AES cipher in CBC mode with block padding, fixed at construction to
 * encrypt or decrypt under the given key and IV. Callers pass data through update, then call
 * doFinal to flush the buffered final block and apply or strip the padding.
 */
package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class AesCipher {
    private final PaddedBufferedBlockCipher cipher;

    public AesCipher(boolean isEncrypting, byte[] key, byte[] iv) {
        AESEngine aesEngine = new AESEngine();
        CBCBlockCipher cbcBlockCipher = new CBCBlockCipher(aesEngine);
        cipher = new PaddedBufferedBlockCipher(cbcBlockCipher);
        KeyParameter keyParam = new KeyParameter(key);
        CipherParameters params = new ParametersWithIV(keyParam, iv);
        cipher.init(isEncrypting, params);
    }

    public byte[] doFinal() {
        // With no new input, getOutputSize(0) sizes for the buffered bytes plus padding; when
        // decrypting, padding is removed, so doFinal may write fewer bytes and the copy below
        // trims the array.
        int outputSize = cipher.getOutputSize(0);
        byte[] finalData = new byte[outputSize];
        int length;
        try {
            length = cipher.doFinal(finalData, 0);
            if (length == finalData.length) return finalData;
        } catch (Exception e) {
            throw new IllegalStateException("Cipher finalization failed", e);
        }
        byte[] shortenedData = new byte[length];
        System.arraycopy(finalData, 0, shortenedData, 0, length);
        return shortenedData;
    }

    public byte[] update(byte[] data, int start, int end) {
        // The third argument is handed to Bouncy Castle as a byte count starting at start, both
        // for sizing and for processBytes.
        int outputSize = cipher.getUpdateOutputSize(end);
        byte[] result = null;
        // result stays null when getUpdateOutputSize reports no output, so callers get null back;
        // the input is still buffered by processBytes.
        if (outputSize > 0) result = new byte[outputSize];
        cipher.processBytes(data, start, end, result, 0);
        return result;
    }
}
