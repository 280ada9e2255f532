/*
 * Part of the stub server (see StubServer): libsodium through lazysodium-java, for the payment
 * server's boxes (X25519, XSalsa20-Poly1305) and coin signatures (Ed25519).
 */
package stub;

import com.goterl.lazysodium.SodiumJava;
import com.goterl.lazysodium.utils.LibraryLoader;

import java.security.SecureRandom;
import java.util.Arrays;

public class Crypto {
    static final SodiumJava SODIUM = new SodiumJava(LibraryLoader.Mode.PREFER_SYSTEM);
    static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** nonce(24) ‖ crypto_box_easy(plain) for the key pair (pk of the receiver, sk of the sender). */
    public static byte[] box(byte[] plain, byte[] pk, byte[] sk) {
        byte[] nonce = random(24);
        byte[] cipher = new byte[plain.length + 16];
        if (SODIUM.crypto_box_easy(cipher, plain, plain.length, nonce, pk, sk) != 0)
            throw new IllegalStateException("box failed");
        byte[] out = Arrays.copyOf(nonce, 24 + cipher.length);
        System.arraycopy(cipher, 0, out, 24, cipher.length);
        return out;
    }

    /** The plain text of nonce(24) ‖ box, or null when it does not open. */
    public static byte[] open(byte[] boxed, byte[] pk, byte[] sk) {
        // A box of exactly 40 bytes, which is what box makes from an empty plain text, gives null
        // here, while libsodium's crypto_box_open_easy opens a 16-byte cipher text to an empty
        // message.
        if (boxed == null || boxed.length <= 40)
            return null;
        byte[] nonce = Arrays.copyOf(boxed, 24);
        byte[] cipher = Arrays.copyOfRange(boxed, 24, boxed.length);
        byte[] plain = new byte[cipher.length - 16];
        return SODIUM.crypto_box_open_easy(plain, cipher, cipher.length, nonce, pk, sk) == 0 ? plain : null;
    }

    public static byte[][] boxKeyPair() {
        byte[] pk = new byte[32], sk = new byte[32];
        SODIUM.crypto_box_keypair(pk, sk);
        return new byte[][]{pk, sk};
    }

    public static byte[][] signKeyPair() {
        byte[] pk = new byte[32], sk = new byte[64];
        SODIUM.crypto_sign_keypair(pk, sk);
        return new byte[][]{pk, sk};
    }

    public static byte[] sign(byte[] message, byte[] sk) {
        byte[] sig = new byte[64];
        SODIUM.crypto_sign_detached(sig, null, message, message.length, sk);
        return sig;
    }

    public static boolean verify(byte[] sig, byte[] message, byte[] pk) {
        return SODIUM.crypto_sign_verify_detached(sig, message, message.length, pk) == 0;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
