/*
 * Generates random byte arrays from one shared SecureRandom; randomBytes returns 16 bytes, while
 * randomBytesOfLength returns any requested length, giving an empty array for 0.
 */
package app.crypto;

import java.security.SecureRandom;

public abstract class SecureRandomSource {
    private static final SecureRandom generator = new SecureRandom();

    public static byte[] randomBytes() {
        return randomBytesOfLength(16);
    }

    public static byte[] randomBytesOfLength(int length) {
        byte[] data = new byte[length];
        generator.nextBytes(data);
        return data;
    }
}
