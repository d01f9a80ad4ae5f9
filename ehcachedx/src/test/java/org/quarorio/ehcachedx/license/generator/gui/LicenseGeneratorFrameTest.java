package org.quarorio.ehcachedx.license.generator.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quarorio.ehcachedx.TestSupport;

/**
 * Drives the window under a display (xvfb-run in CI): its fields, buttons and dialogs.
 */
public class LicenseGeneratorFrameTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LicenseGeneratorFrame frame;
    private List<JTextField> fields;
    private List<AbstractButton> buttons;

    @Before
    public void openWindow() throws Exception {
        // Without a display the test is skipped, not failed.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // The frame is built and shown on the event thread. invokeAndWait makes sure frame is set
        // before its components are collected.
        SwingUtilities.invokeAndWait(() -> {
            frame = new LicenseGeneratorFrame();
            frame.setVisible(true);
        });
        // The field indices follow the depth-first component order: 0 is expiration, 1 number, 2
        // licensee, 3 capabilities, 4 private key, 5 output. A change of layout moves them.
        fields = collect(frame.getContentPane(), JTextField.class, new ArrayList<JTextField>());
        buttons = collect(frame.getContentPane(), AbstractButton.class, new ArrayList<AbstractButton>());
    }

    @After
    public void closeWindow() throws Exception {
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    public void showsTheChoicesAndFillsCapabilitiesAndExpirationFromThem() throws Exception {
        List<String> radios = new ArrayList<String>();
        for (AbstractButton button : buttons) {
            if (button instanceof JRadioButton) {
                radios.add(button.getText());
            }
        }
        // The radio buttons must appear in this order in the component tree.
        assertEquals(List.of("Trial", "Commercial", "Ehcache Monitor"), radios);
        assertEquals("MONITOR", capabilities().getText());
        assertTrue(expiration().isEnabled());
        assertTrue(expiration().getText().matches("\\d{4}-\\d{2}-\\d{2}"));

        SwingUtilities.invokeAndWait(() -> button("Commercial").doClick());
        // Choosing Commercial clears the expiration field and disables it. Choosing Trial fills it
        // again.
        assertEquals("", expiration().getText());
        assertFalse(expiration().isEnabled());
        SwingUtilities.invokeAndWait(() -> button("Trial").doClick());
        assertTrue(expiration().isEnabled());
        assertFalse(expiration().getText().isEmpty());
    }

    @Test
    public void generateRefusesEmptyFilesAndTrialDatesPastNinetyDays() throws Exception {
        // The checks run in order, private key first, so each message shows only once the fields
        // before it pass.
        assertEquals("Private key field must point to a file", generate());

        // A key name that does not exist in the working folder still passes the key check, so the
        // output field is the next one refused.
        setText(fields.get(4), "private.der");
        assertEquals("Output file field must point to a file", generate());

        setText(fields.get(5), new File(folder.getRoot(), "out.key").getPath());
        // This date is 91 days ahead, one past the 90-day limit for Trial.
        setText(expiration(), new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 91L * 24 * 3600 * 1000)));
        assertTrue(generate().startsWith("Expiration date for Trial license has to be less than 90 days"));
    }

    @Test
    public void generateWithAllFieldsWritesTheFileAndShowsTheVerificationError() throws Exception {
        File key = org.quarorio.ehcachedx.license.generator.EnterpriseLicenseGeneratorTest.throwawayPrivateKey(folder.getRoot());
        File out = new File(folder.getRoot(), "gui.key");
        setText(fields.get(1), "77");
        setText(fields.get(2), "ACME Corp");
        setText(fields.get(4), key.getPath());
        setText(fields.get(5), out.getPath());
        assertEquals("Failed to verify license", generate());
        String license = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(license, license.contains("Licensee = ACME Corp") && license.contains("License number = 77") && license.contains("Signature = "));
    }

    private JTextField expiration() {
        return fields.get(0);
    }

    private JTextField capabilities() {
        return fields.get(3);
    }

    private AbstractButton button(String text) {
        for (AbstractButton button : buttons) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError(text);
    }

    private void setText(JTextField field, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    /**
     * Clicks Generate and returns the message of the dialog it opens, closing the dialog.
     */
    private String generate() throws Exception {
        // invokeLater rather than invokeAndWait, because the click opens a dialog and the call
        // does not return while the dialog is open.
        SwingUtilities.invokeLater(() -> ((JButton) button("Generate")).doClick());
        // The array carries the pane out of the lambda.
        final JOptionPane[] pane = new JOptionPane[1];
        TestSupport.waitUntil("a dialog shows", () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // The first option pane of the first showing dialog is taken. The dialog is
                    // disposed later on the event thread.
                    pane[0] = collect((Container) window, JOptionPane.class, new ArrayList<JOptionPane>()).get(0);
                    SwingUtilities.invokeLater(window::dispose);
                    return true;
                }
            }
            return false;
        });
        return String.valueOf(pane[0].getMessage());
    }

    /**
     * The walk is depth-first in container order. A container that matches the type is both added
     * and searched.
     */
    private static <T> List<T> collect(Container container, Class<T> type, List<T> found) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                collect((Container) component, type, found);
            }
        }
        return found;
    }
}
