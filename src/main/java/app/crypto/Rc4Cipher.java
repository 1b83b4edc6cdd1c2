/*
 * Implements the RC4 stream cipher: setKey or setKeyRange runs key scheduling to fill the 256-byte
 * permutation and reset i and j. Each transform call then XORs its input with the keystream and
 * advances that shared state, so successive calls continue one keystream instead of restarting it.
 */
package app.crypto;

public class Rc4Cipher {
    private byte[] state = new byte[256];
    private int i;
    private int j;

    public void transformInPlace(byte[] data) {
        transformBlock(data, 0, data.length, data, 0);
    }

    public void transformRegion(byte[] data, int offset, int length) {
        transformBlock(data, offset, length, data, offset);
    }

    // RC4 keystream generation, XORed with the input
    public void transformBlock(byte[] in, int offset, int length, byte[] out, int position) {
        // Input index k is written to out[k - offset + position], so the output may start at a
        // different place than the input region.
        int limit = offset + length;
        for (int k = offset; k < limit; ++k) {
            i = (i + 1) & 0xFF;
            byte t = state[i];
            j = (j + t) & 0xFF;
            state[i] = state[j];
            state[j] = t;
            out[k - offset + position] = (byte) (state[(state[i] + t) & 0xFF] ^ in[k]);
        }
    }

    public void transformTo(byte[] in, byte[] out) {
        transformBlock(in, 0, in.length, out, 0);
    }

    public void setKey(byte[] data) {
        setKeyRange(data, 0, data.length);
    }

    // RC4 key scheduling
    public void setKeyRange(byte[] data, int offset, int length) {
        for (int i = 0; i < 256; ++i) state[i] = (byte) (i & 0xFF);
        // The loop counter above shadows the field only inside its loop, so this line resets the
        // fields i and j.
        i = j = 0;
        int t;
        int k1 = 0;
        int swap = 0;
        for (int idx = 0; idx < 256; ++idx) {
            t = state[idx];
            // State bytes above 127 read back negative, but masking with 0xFF reduces the sum
            // modulo 256, keeping swap a valid index.
            swap += data[k1 + offset] + t;
            swap &= 0xFF;
            state[idx] = state[swap];
            state[swap] = (byte) (t & 0xFF);
            k1++;
            // k1 cycles through the key bytes, repeating a short key; an empty key fails with an
            // exception on the first pass.
            k1 %= length;
        }
    }

}
