package security;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's public key (Base64, X.509 encoded RSA key).
 */
public final class PurchaseVerifier {

    private PurchaseVerifier() {
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of data under the key. With no
     * key, data or signature nothing is verified and false is returned; a key or signature that
     * cannot be read throws IOException.
     */
    public static boolean verify(String base64PublicKey, String data, String signature) throws IOException {
        if (base64PublicKey == null || base64PublicKey.isEmpty() || data == null || signature == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Purchase signature could not be checked", e);
        }
    }
}
