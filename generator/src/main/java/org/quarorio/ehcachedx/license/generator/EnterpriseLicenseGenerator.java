/*
 * Builds an enterprise license from command-line options, signs its canonical data with a private
 * key file, writes it to a file and checks the signature. main declares seven options with
 * commons-cli, parses them with GnuParser, prints usage and exits with status 1 when a required
 * option is missing, then passes the values to createAndSaveLicense. That method can also be
 * called directly with an optional capabilities string. It runs in a fixed order: create, sign,
 * store, verify.
 */
package org.quarorio.ehcachedx.license.generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;
import org.quarorio.ehcachedx.license.License;
import org.quarorio.ehcachedx.license.LicenseFactory;
import org.quarorio.ehcachedx.license.util.EhcacheLicenseFormat;
import org.quarorio.ehcachedx.license.util.LicenseException;
import org.quarorio.ehcachedx.license.util.LicenseFormat;
import org.quarorio.ehcachedx.license.util.Signer;
import org.quarorio.ehcachedx.license.util.TerracottaSigner;

public class EnterpriseLicenseGenerator {
    
    /**
     * Parse errors other than a missing required option are not caught here and propagate out of
     * main.
     */
    public static void main(String[] args) throws Exception {
        Options options = new Options();
        
        Option type = new Option("t", "type", true, "License type (required)");
        type.setRequired(true);
        type.setType(String.class);
        options.addOption(type);
        
        Option licenseNumber = new Option("n", "number", true, "License number (required)");
        licenseNumber.setRequired(true);
        licenseNumber.setType(String.class);
        options.addOption(licenseNumber);
        
        Option licensee = new Option("e", "licensee", true, "Customer's name (required)");
        licensee.setRequired(true);
        licensee.setType(String.class);
        options.addOption(licensee);
        
        Option product = new Option("p", "product", true, "The product being licensed (required)");
        product.setRequired(true);
        product.setType(String.class);
        options.addOption(product);
        
        // When -x is absent, getOptionObject returns null, and that null reaches the license
        // factory as the expiration.
        Option expirationDate = new Option("x", "expiration", true, "Expiration date (optional)");
        expirationDate.setRequired(false);
        expirationDate.setType(String.class);
        options.addOption(expirationDate);
        
        Option privateKey = new Option("k", "key-file", true, "Location of the private key (required)");
        privateKey.setRequired(true);
        privateKey.setType(File.class);
        options.addOption(privateKey);
        
        Option licenseOut = new Option("o", "output-file", true, "Where to write the license (optional)");
        licenseOut.setRequired(false);
        licenseOut.setType(File.class);
        options.addOption(licenseOut);
        
        // Stays null only on the missing-option path, which ends in System.exit before cli is
        // read.
        CommandLine cli = null;
        
        try {
            cli = new GnuParser().parse(options, args);
        } catch (MissingOptionException moe) {
            new HelpFormatter().printHelp("java " + EnterpriseLicenseGenerator.class.getName(), options);
            System.exit(1);
        }

        String licenseType = (String) cli.getOptionObject("t");
        String licenseNum = (String) cli.getOptionObject("n");
        String licenseeName = (String) cli.getOptionObject("e");
        String productName = (String) cli.getOptionObject("p");
        String expiredDate = (String) cli.getOptionObject("x");
        File privateKeyFile = (File) cli.getOptionObject("k");

        File licenseOutFile = null;
        // With no -o given, the license goes to license.key in the current working directory.
        if (cli.hasOption("o")) {
            licenseOutFile = (File) cli.getOptionObject("o");
        } else {
            licenseOutFile = new File("license.key");
        }
        
        // Capabilities are passed as null, so the command-line path always uses the factory
        // overload without capabilities.
        License license = createAndSaveLicense(licenseType, licenseNum, licenseeName, productName, expiredDate, null, privateKeyFile, licenseOutFile);
        System.out.println("License key written to: " + licenseOutFile);
        System.out.println(license);
    }

    /**
     * Signing happens before the output file is checked, so a null licenseOutFile still costs one
     * signing call before the FileNotFoundException.
     */
    public static License createAndSaveLicense(String licenseType, String licenseNum, String licenseeName, String productName, String expiredDate, String capabilities, File privateKeyFile, File licenseOutFile) throws LicenseException, FileNotFoundException, IOException {
        Signer signer = null;
        License license = null;
        // A null capabilities string selects the five-argument factory method; any non-null value,
        // even an empty one, selects the overload that takes capabilities.
        if (capabilities == null) {
            license = LicenseFactory.createEnterpriseLicense(licenseType, licenseNum, licenseeName, productName, expiredDate);
        } else {
            license = LicenseFactory.createEnterpriseLicense(licenseType, licenseNum, licenseeName, productName, expiredDate, capabilities);
        }
        signer = new TerracottaSigner();
        // The signature covers only getCanonicalData(), so any license field that reaches the
        // canonical data must be set before this call.
        String licenseSignature = signer.sign(license.getCanonicalData(), privateKeyFile);
        license.setSignature(licenseSignature);

        if (licenseOutFile == null) {
            throw new FileNotFoundException("Output file is required");
        }

        LicenseFormat licenseStore = new EhcacheLicenseFormat();

        // closeQuietly runs in finally, so the stream is closed even when store throws; errors
        // raised while closing are swallowed.
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(licenseOutFile);
            licenseStore.store(license, out);
        } finally {
            IOUtils.closeQuietly(out);
        }

        // The license has already been written by now, so a verification failure throws
        // LicenseException but leaves the written file on disk.
        if (!signer.verify(license.getCanonicalData(), license.getSignature())) {
            throw new LicenseException("Failed to verify license");
        }
        return license;
    }
}
