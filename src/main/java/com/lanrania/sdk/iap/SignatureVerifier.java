package com.lanrania.sdk.iap;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's RSA signature of purchase data against the app's license key.
 */
final class SignatureVerifier {

    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA512withRSA";

    private SignatureVerifier() {}

    /**
     * Returns whether signature is a valid signature of signedData. A key or signature that cannot
     * be decoded throws {@link IapException} with code 1005.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IapException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.error("SignatureVerifier", "Signature verification failed: " + e);
            throw new IapException(1005);
        }
    }
}
