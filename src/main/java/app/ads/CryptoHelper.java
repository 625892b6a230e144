package app.ads;

import java.security.GeneralSecurityException;

/**
 * The cipher that AppPrefs stores some of its values with. The app's own hidden strings are kept
 * hidden here: this helper decodes nothing. {@link #decrypt} and {@link #encrypt} always refuse with
 * a GeneralSecurityException, which AppPrefs turns into "". {@link #decode} and {@link #encode} only
 * convert between the stored hex text and its bytes.
 */
public class CryptoHelper {

    public static byte[] decode(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String encode(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public String decrypt(String key, byte[] data) throws GeneralSecurityException {
        throw new GeneralSecurityException("no cipher for stored values");
    }

    public byte[] encrypt(String key, String plainText) throws GeneralSecurityException {
        throw new GeneralSecurityException("no cipher for stored values");
    }
}
