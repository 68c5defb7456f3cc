package io.rollout.security;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks configuration signatures against the built-in RSA public key of the configuration server.
 */
public class SignatureVerifier {
    /**
     * Every JVM must support UTF-8, so this lookup does not fail.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * X.509 (DER) encoding of the server's public key, in base64.
     */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwLrXoKg0vY2u2DfsbH4LU0LqzXOpp+9W7tyfabO3W8yacX0Z"
            + "6qkhayXh1jMvqyWw3BXcdXrIBhwWmuCJCtzqas/uMFrn6YPZ1uWbahPFHSrgn94LJLWqScnidex42mCh0o2ReLWKR05q"
            + "Zf67shnEp1vQkbcmP3GRqN4UM7gWTAbTdmIda2kugoCOZynxyrKyjCVG4XvmoW8P4p7q2jIanDO+nR3ZChitnwQvml11"
            + "jEQSBvK0a9aKMfH9gaTLzQX3pU9dSNRZ8C5lyKvVg/gtLPfUC5MgtYjgnpoNu1nV70RHEm8S2XrGIZnsNFTq0xHDLtMY"
            + "elf5cHSoZVrnMuij/QIDAQAB";

    /**
     * Returns true when signatureBase64 is a SHA256withRSA signature of data's UTF-8 bytes. Any
     * failure, including a null argument or malformed base64, gives false.
     */
    public boolean verify(String data, String signatureBase64) {
        try {
            // The key, KeyFactory and Signature are made on each call. No Signature is shared, so
            // verify can run on several threads at once.
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            // The signature covers these exact bytes; any change to data, even whitespace, makes
            // verification fail.
            signature.update(data.getBytes(UTF8));
            return signature.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            // A key that cannot be built also ends here, so verify would then give false for every
            // input rather than throw.
            return false;
        }
    }
}
