/*
 * Shows a row of mutually exclusive radio buttons, one per choice string, in a flow layout with an
 * etched border. The first button starts selected. Listener registration, selection lookup and
 * per-choice enabling all walk the same buttons array, matching on each button's text or action
 * command. Both are set to the choice string.
 */
package org.quarorio.ehcachedx.license.generator.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

public class RadioButtonComponent extends JComponent {

    private final ButtonGroup       group = new ButtonGroup();

    /**
     * Holds the buttons in the same order as the constructor's choices array.
     */
    private final JRadioButton[] buttons;

    public RadioButtonComponent(String[] choices) {
        setLayout(new FlowLayout());

        buttons = new JRadioButton[choices.length];
        for (int i = 0; i < choices.length; i++) {
            String choice = choices[i];
            JRadioButton button = new JRadioButton(choice);
            button.setActionCommand(choice);
            buttons[i] = button;
            group.add(button);
            // Preselecting the first button means getSelectedText returns a value as soon as the
            // component is built, provided choices is not empty.
            if (i == 0) {
                button.setSelected(true);
            }
            add(button);
        }
        setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    }

    /**
     * Each button gets the same listener, so one listener sees every click, with the choice string
     * as the action command.
     */
    public void addActionListener(ActionListener l) {
        for (JRadioButton button : buttons) {
            button.addActionListener(l);
        }
    }

    /**
     * Returns the first selected button's text, which equals its choice string; returns null when
     * no button is selected, for example with an empty choices array.
     */
    public String getSelectedText() {
        for (JRadioButton button : buttons) {
            if (button.isSelected()) {
                return button.getText();
            }
        }
        return null;
    }

    /**
     * Overloads rather than overrides JComponent.setEnabled. Every button whose command equals
     * actionCommand is changed, so duplicate choices change together; a command that matches no
     * button changes nothing.
     */
    public void setEnabled(String actionCommand, boolean state) {
        for (JRadioButton button : buttons) {
            String command = button.getActionCommand();
            if (command.equals(actionCommand)) {
                button.setEnabled(state);
            }
        }
    }

}
