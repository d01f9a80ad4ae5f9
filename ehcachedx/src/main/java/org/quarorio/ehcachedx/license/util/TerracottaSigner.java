package org.quarorio.ehcachedx.license.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Logger;

/**
 * SHA256withRSA signatures, Base64 encoded. The private key is a PKCS#8 file (DER or PEM) given by
 * the generator's user; the vendor public key (X.509, DER) is read from the classpath resource
 * {@link #PUBLIC_KEY_RESOURCE}. Without that resource no signature verifies.
 */
public class TerracottaSigner implements Signer {

    private static final Logger LOG = Logger.getLogger(TerracottaSigner.class.getName());

    public static final String PUBLIC_KEY_RESOURCE = "/org/quarorio/ehcachedx/license/public-key.der";

    private static final String ALGORITHM = "SHA256withRSA";

    @Override
    public String sign(byte[] data, File privateKeyFile) throws LicenseException {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readKey(Files.readAllBytes(privateKeyFile.toPath())))));
            signature.update(data);
            return Base64.encodeBytes(signature.sign(), Base64.DONT_BREAK_LINES);
        } catch (IOException e) {
            throw new LicenseException("Unable to read the private key " + privateKeyFile, e);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new LicenseException("Unable to sign with the private key " + privateKeyFile, e);
        }
    }

    @Override
    public boolean verify(byte[] data, String signature) {
        if (signature == null) {
            LOG.severe("The product key has no signature");
            return false;
        }
        try (InputStream in = TerracottaSigner.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            if (in == null) {
                LOG.severe("No public key to verify the product key signature: " + PUBLIC_KEY_RESOURCE);
                return false;
            }
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in.readAllBytes()));
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(Base64.decode(signature));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException | LicenseError e) {
            LOG.severe("Unable to verify the product key signature: " + e);
            return false;
        }
    }

    /**
     * PEM text is stripped of its header lines and decoded; anything else is taken as DER.
     */
    private static byte[] readKey(byte[] bytes) {
        String text = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (text.startsWith("-----BEGIN")) {
            return Base64.decode(text.replaceAll("-----[A-Z ]+-----", "").trim());
        }
        return bytes;
    }
}
