package org.quarorio.ehcachedx.license.generator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quarorio.ehcachedx.TestSupport;

public class EnterpriseLicenseGeneratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A throwaway private key, only as the generator's input: the product refuses what it signs.
     */
    public static File throwawayPrivateKey(File dir) throws Exception {
        // getEncoded on an RSA private key gives its PKCS#8 DER form, which is what gets written
        // to the file.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        File key = new File(dir, "private.der");
        try (FileOutputStream out = new FileOutputStream(key)) {
            out.write(generator.generateKeyPair().getPrivate().getEncoded());
        }
        return key;
    }

    @Test
    public void writesASignedLicenseThenReportsTheRefusedVerification() throws Exception {
        File key = throwawayPrivateKey(folder.getRoot());
        Process process = TestSupport.java(folder.getRoot(), EnterpriseLicenseGenerator.class.getName(),
                "-t", "Trial", "-n", "42", "-e", "ACME Corp", "-p", "Ehcache Monitor", "-x", "2030-01-31", "-k", key.getPath(), "-o", "acme.key");
        String output = TestSupport.output(process);
        // The file is written before verification. A refused verification therefore still leaves
        // the license behind, but with a non-zero exit.
        assertTrue(output, output.contains("Failed to verify license"));
        assertTrue(process.exitValue() != 0);

        String license = new String(Files.readAllBytes(new File(folder.getRoot(), "acme.key").toPath()), "UTF-8");
        for (String field : new String[] { "License type = Trial", "License number = 42", "Licensee = ACME Corp", "Product = Ehcache Monitor",
                "Expiration date = 2030-01-31", "Capabilities = MONITOR", "Signature = " }) {
            assertTrue(license, license.contains(field));
        }
    }

    @Test
    public void withoutOutputOptionWritesLicenseKeyInTheWorkingFolder() throws Exception {
        File key = throwawayPrivateKey(folder.getRoot());
        TestSupport.output(TestSupport.java(folder.getRoot(), EnterpriseLicenseGenerator.class.getName(),
                "-t", "Commercial", "-n", "1", "-e", "ACME", "-p", "Ehcache Monitor", "-k", key.getPath()));
        // Without -o the file is license.key in the process's working folder. Without -x no
        // expiration line is written.
        String license = new String(Files.readAllBytes(new File(folder.getRoot(), "license.key").toPath()), "UTF-8");
        assertTrue(license.contains("License type = Commercial"));
        assertFalse(license.contains("Expiration date"));
    }

    @Test
    public void aMissingRequiredOptionPrintsTheUsageAndExitsWithOne() throws Exception {
        Process process = TestSupport.java(folder.getRoot(), EnterpriseLicenseGenerator.class.getName(), "-t", "Trial", "-n", "1");
        String output = TestSupport.output(process);
        assertTrue(output, output.contains("usage: java") && output.contains("--key-file"));
        assertTrue(process.exitValue() == 1);
        // When a required option is missing, the process exits with 1 before any file is written.
        assertFalse(new File(folder.getRoot(), "license.key").exists());
    }
}
