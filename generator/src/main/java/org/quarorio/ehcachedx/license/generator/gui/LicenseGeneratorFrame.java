package org.quarorio.ehcachedx.license.generator.gui;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.swing.MigLayout;

import org.quarorio.ehcachedx.license.Capability;
import org.quarorio.ehcachedx.license.License;
import org.quarorio.ehcachedx.license.generator.EnterpriseLicenseGenerator;
import org.quarorio.ehcachedx.license.util.LicenseDescriptor;
import org.quarorio.ehcachedx.license.util.LicenseField;

/**
 * Swing front end to EnterpriseLicenseGenerator. Field rows come from LicenseDescriptor, and the
 * chosen product fills in the read-only capabilities text.
 */
@SuppressWarnings("serial")
public class LicenseGeneratorFrame extends JFrame implements ActionListener {

    /**
     * Default trial length in days, pre-filled into the expiration field.
     */
    private static final int               DEFAULT_DAYS            = 30;

    /**
     * Upper bound in days for a Trial expiration date, checked in validateExpirationDate.
     */
    private static final int               MAX_DAYS                = 90;

    private final JTextField               licenseNumberTextField;

    private final JTextField               licenseeTextField;

    private final JTextField               expirationDateTextField;

    private final JTextField               capabilitiesTextField;

    private final JButton                  generateButton;

    private final JButton                  pkBrowseButton;

    private final JButton                  outBrowseButton;

    private final JTextField               privateKeyTextField;

    private final JTextField               outputFileTextField;

    private final RadioButtonComponent     licenseTypeComp;

    private final RadioButtonComponent     productComp;

    private final JFileChooser             fileChooser             = new JFileChooser();

    private final LicenseDescriptor        descriptor              = new LicenseDescriptor();

    private final Preferences              preferences             = Preferences.userNodeForPackage(LicenseGeneratorFrame.class);

    public LicenseGeneratorFrame() {
        super("Ehcache License Generator");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setResizable(false);

        JPanel mainPanel = new JPanel(new MigLayout());

        {
            JPanel notePanel = new JPanel(new MigLayout());
            notePanel
                    .add(
                            createLabel("<html>- Field with <font color=red>*</font> is required. Expiration date is required for Trial license"),
                            "span, wrap");
            notePanel.add(createLabel("- License number:  any number for your own record"), "span, wrap");
            notePanel.add(createLabel("- Licensee:  customer name"), "span, wrap");
            notePanel.add(createLabel("- Expiration date:  has format " + "yyyy-MM-dd".toUpperCase()), "span, wrap");
            notePanel.setBorder(BorderFactory.createTitledBorder("Quick Help"));
            mainPanel.add(notePanel, "span, grow, wrap");
        }

        // The descriptor names here must match the ones LicenseDescriptor knows. Fields with a
        // pattern come back as RadioButtonComponent, the rest as JTextField, which the casts rely
        // on.
        licenseTypeComp = (RadioButtonComponent) addRow(mainPanel, descriptor.createField("License type"));
        expirationDateTextField = (JTextField) addRow(mainPanel, descriptor.createField("Expiration date"));
        licenseNumberTextField = (JTextField) addRow(mainPanel, descriptor.createField("License number"));
        licenseeTextField = (JTextField) addRow(mainPanel, descriptor.createField("Licensee"));
        productComp = (RadioButtonComponent) addRow(mainPanel, descriptor.createField("Product"));
        capabilitiesTextField = addCapabilitiesRow(mainPanel);
        capabilitiesTextField.setEditable(false);

        addSeparator(mainPanel, "");

        mainPanel.add(createLabel("Private key"), "gap para");
        mainPanel.add(privateKeyTextField = createTextField(""), "gap");
        mainPanel.add(pkBrowseButton = createButton("Browse..."), "wrap");

        mainPanel.add(createLabel("Output file"), "gap para");
        mainPanel.add(outputFileTextField = createTextField(""), "gap");
        mainPanel.add(outBrowseButton = createButton("Browse..."), "wrap para");
        {
            JPanel bottomPanel = new JPanel(new MigLayout());
            bottomPanel.add(generateButton = createButton("Generate"), "c");
            mainPanel.add(bottomPanel, "span, c");
        }
        getContentPane().add(mainPanel);
        setSize(600, 400);
        setLocation(400, 200);
        pack();

        // Seeds the capabilities and expiration fields before listeners exist, since no action
        // event fires for the default selections. The "Trial" argument matters because
        // handleLicenseTypeComponent throws on any other unknown command.
        handleProductComponent("Ehcache Monitor");
        handleLicenseTypeComponent("Trial");

        productComp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleProductComponent(e.getActionCommand());
            }
        });
        licenseTypeComp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleLicenseTypeComponent(e.getActionCommand());
            }
        });
    }

    /**
     * A field with a pattern such as "A|B" becomes radio buttons, one per alternative, with
     * "DevOnly" dropped; otherwise it becomes a 40-column text field. A red star marks required
     * fields.
     */
    private JComponent addRow(JPanel panel, LicenseField field) {
        JComponent valueComponent;
        if (field.getPattern() != null) {
            String[] choices = field.getPattern().split("\\|");
            List<String> filteredChoices = new ArrayList<String>(Arrays.asList(choices));
            filteredChoices.remove("DevOnly");
            valueComponent = createRadioButtonsComponent(filteredChoices.toArray(new String[0]));
        } else {
            valueComponent = createTextField("");
        }

        panel.add(createLabel(field.getName()), "gap para");
        panel.add(valueComponent, "grow");

        JLabel star = createLabel(field.isRequired() ? "*" : "");
        if (field.isRequired()) {
            star.setForeground(Color.RED);
        }
        panel.add(star, "wrap");
        return valueComponent;
    }

    private JComponent createRadioButtonsComponent(String[] choices) {
        return new RadioButtonComponent(choices);
    }

    private JTextField addCapabilitiesRow(JPanel panel) {
        JTextField tf = createTextField("");
        panel.add(createLabel("Capabilities"), "gap para");
        panel.add(tf, "");
        panel.add(createLabel(""), "wrap");
        return tf;
    }

    private JButton createButton(String title) {
        JButton b = new JButton(title);
        b.addActionListener(this);
        return b;
    }

    private void addSeparator(JPanel panel, String text) {
        JLabel l = createLabel(text);
        l.setForeground(Color.BLUE);
        panel.add(l, "gapbottom 1, span, split 2, aligny center");
        panel.add(new JSeparator(), "gapleft rel, growx");
    }

    private JLabel createLabel(String title) {
        return new JLabel(title);
    }

    /**
     * Every text field also reports Enter to actionPerformed, which ignores it because the source
     * matches none of the buttons.
     */
    private JTextField createTextField(String text) {
        JTextField tx = new JTextField(text, 40);
        tx.addActionListener(this);
        return tx;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == generateButton) {
            doGenerate();
        } else if (e.getSource() == pkBrowseButton) {
            doPrivateKeyBrowse();
        } else if (e.getSource() == outBrowseButton) {
            doOutputFileBrowse();
        }
    }

    /**
     * The argument is unused; the selection is read from the component, so the result is the same
     * whichever button fired.
     */
    private void handleProductComponent(String actionCommand) {
        String selectedProduct = productComp.getSelectedText();
        String capabilities = Capability.convertToString(descriptor.getLicensedCapabilities(selectedProduct));
        capabilitiesTextField.setText(capabilities);
    }

    /**
     * Trial and DevOnly enable the expiration field and pre-fill today plus DEFAULT_DAYS, for
     * example 2024-01-10 becomes 2024-02-09. Commercial clears and disables it. Any other command
     * throws, so new license types in the descriptor need a branch here.
     */
    private void handleLicenseTypeComponent(String actionCommand) {
        if ("Trial".equals(actionCommand)
                || "DevOnly".equals(actionCommand)) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_MONTH, DEFAULT_DAYS);
            expirationDateTextField.setEnabled(true);
            expirationDateTextField.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
        } else if ("Commercial".equals(actionCommand)) {
            expirationDateTextField.setText("");
            expirationDateTextField.setEnabled(false);
        } else {
            throw new RuntimeException("command not found");
        }
    }

    /**
     * Runs checks in order: both file paths present, overwrite confirmation, trial date limits,
     * then a past-date confirmation. Declining any dialog aborts silently, and every exception is
     * shown as an error dialog.
     */
    private void doGenerate() {
        String type = licenseTypeComp.getSelectedText();
        String number = licenseNumberTextField.getText();
        String licensee = licenseeTextField.getText();
        String product = productComp.getSelectedText();
        String expirationDate = expirationDateTextField.getText();
        String capabilities = capabilitiesTextField.getText();
        String privateKey = privateKeyTextField.getText();
        String output = outputFileTextField.getText();

        try {
            validateFile(privateKey, "Private key field must point to a file");
            validateFile(output, "Output file field must point to a file");
            File privateKeyFile = new File(privateKey);
            File outputFile = new File(output);
            if (outputFile.exists()) {
                // showConfirmDialog offers Yes/No/Cancel; YES_OPTION equals OK_OPTION, so only Yes
                // proceeds.
                int confirm = JOptionPane.showConfirmDialog(this, "File " + outputFile
                        + " exists. Do you want to overwrite it?");
                if (confirm != JOptionPane.OK_OPTION) {
                    return;
                }
            }

            Date expiredDate = validateExpirationDate(expirationDate, type);
            // Only Trial returns a date, so the past-date prompt never appears for other types. A
            // date equal to today parses to midnight and counts as past.
            if (expiredDate != null && expiredDate.before(new Date())) {
                int confirm = JOptionPane.showConfirmDialog(this, "Expiration date is in the past: " + expirationDate
                        + " . Do you really want to use it?");
                if (confirm != JOptionPane.OK_OPTION) {
                    return;
                }
            }

            // The raw expiration text is passed on, not the parsed Date, so its format is whatever
            // the user typed as long as it parsed.
            License license = EnterpriseLicenseGenerator.createAndSaveLicense(type, number, licensee, product,
                    expirationDate, capabilities, privateKeyFile, outputFile);
            String message = "<html>License key was successfully created at " + outputFile + "<p><p>";
            message += license.toString();
            JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void validateFile(String file, String error) throws IOException {
        if (isBlank(file)) {
            throw new IOException(error);
        }
    }

    /**
     * Returns the parsed date for Trial licenses and null for all other types, which skip every
     * check. SimpleDateFormat is lenient here, so input like 2024-13-01 rolls over rather than
     * failing.
     */
    private Date validateExpirationDate(String expirationDate, String licenseType) throws Exception {
        if ("Trial".equals(licenseType)) {
            if (isBlank(expirationDate)) {
                throw new Exception("Expiration date is required for a Trial license");
            }
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_MONTH, MAX_DAYS);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date expiredDate = df.parse(expirationDate);
            // The limit is now plus MAX_DAYS including the current time of day, so a date exactly
            // 90 days ahead (midnight) still passes.
            if (expiredDate.after(calendar.getTime())) {
                throw new Exception("Expiration date for Trial license has to be less than " + MAX_DAYS
                        + " days from today.\n" + "Max expiration date possible: " + df.format(calendar.getTime()));
            }
            return expiredDate;
        }
        return null;
    }

    private void doPrivateKeyBrowse() {
        fileChooser.setCurrentDirectory(new File(preferences.get("prevFolder", ".")));
        // Clearing the selection to an empty name lets the check below tell a cancelled dialog
        // apart from a chosen file.
        fileChooser.setSelectedFile(new File(""));
        fileChooser.showOpenDialog(this);
        if (!"".equals(fileChooser.getSelectedFile().getName())) {
            privateKeyTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());
            rememberPrevFolder();
        }
    }

    private void doOutputFileBrowse() {
        fileChooser.setCurrentDirectory(new File(preferences.get("prevFolder", ".")));
        // Unlike the key browse, the result is applied even on cancel, so cancelling fills in the
        // default ehcachedx.key path.
        fileChooser.setSelectedFile(new File("ehcachedx.key"));
        fileChooser.showSaveDialog(this);
        outputFileTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        rememberPrevFolder();
    }

    /**
     * Failure to persist the folder preference is ignored; it only affects the starting folder
     * next time.
     */
    private void rememberPrevFolder() {
        preferences.put("prevFolder", fileChooser.getCurrentDirectory().getAbsolutePath());
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            // do nothing
        }
    }

    private boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static void main(String[] args) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, UnsupportedLookAndFeelException {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new LicenseGeneratorFrame().setVisible(true);
            }
        });
    }

}
