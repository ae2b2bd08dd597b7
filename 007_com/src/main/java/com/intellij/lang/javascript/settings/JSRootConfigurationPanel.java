/*
 * Builds the JavaScript settings panel: a language-level combo box, two checkboxes for strict
 * preference and weaker completion type guessing, and a row of per-browser labels. The constructor
 * runs $$$setupUI$$$, which first calls createUIComponents to create the combo box and browser
 * labels and then lays everything out on a grid. Picking a level in the combo box, or calling
 * setLanguageLevel, runs updateBrowsersInfo, which fills each browser label from a fixed table of
 * minimum versions. When the table has no browsers for a level, a single "not supported by
 * browsers" label is shown instead. The getters and setters only read or set the Swing components'
 * state.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.ide.browsers.BrowsersConfiguration;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRootConfigurationPanel {
    // GUI components
    JPanel myMainPanel;
    /**
     * Created in createUIComponents over a JSLanguageVersionModel; getLanguageLevel and the
     * listener cast its selected item to JSLanguageLevel.
     */
    JComboBox myJSLanguageVersion;
    private JPanel myBrowsersInfo;
    private JBCheckBox myPreferStrict;
    private JBCheckBox myWeakerCompletionTypeGuess;

    /**
     * One label per BrowserFamily, built once in createUIComponents; updateBrowsersInfo walks its
     * keys, so it has to be filled before any level is set.
     */
    private EnumMap<BrowsersConfiguration.BrowserFamily, JLabel> myBrowsersLabels = null;
    /**
     * Shown only while no browser label has a version to display.
     */
    private JLabel myES6Label;

    public JPanel getPanel() {
        return myMainPanel;
    }

    public JSRootConfigurationPanel() {
        $$$setupUI$$$();
    }

    @NotNull
    public JSLanguageLevel getLanguageLevel() {
        // Reads the selection from the model rather than from the combo box.
        return (JSLanguageLevel) myJSLanguageVersion.getModel().getSelectedItem();
    }

    /**
     * Has to run before the grid is built, because $$$setupUI$$$ adds myJSLanguageVersion and
     * myBrowsersInfo, which would still be null otherwise.
     */
    private void createUIComponents() {
        myJSLanguageVersion = new JComboBox(new JSLanguageVersionModel());
        myJSLanguageVersion.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ComboBoxModel model = ((JComboBox) e.getSource()).getModel();
                // Guards the cast: the labels are refreshed only when the model is a
                // JSLanguageVersionModel.
                if (model instanceof JSLanguageVersionModel) {
                    JSLanguageVersionModel jsModel = (JSLanguageVersionModel) model;
                    JSLanguageLevel level = (JSLanguageLevel) jsModel.getSelectedItem();
                    updateBrowsersInfo(level);
                }
            }
        });
        myBrowsersInfo = new JPanel();
        myES6Label = new JLabel(JSBundle.message("js.language.version.not.supported.by.browsers"));
        myBrowsersInfo.add(myES6Label);
        // The field starts as null, so the labels are created and added to the panel only on the
        // first call.
        if (myBrowsersLabels == null) {
            myBrowsersLabels = new EnumMap<BrowsersConfiguration.BrowserFamily, JLabel>(BrowsersConfiguration.BrowserFamily.class);
            for (BrowsersConfiguration.BrowserFamily browser : BrowsersConfiguration.BrowserFamily.values()) {
                // "..." is placeholder text that updateBrowsersInfo replaces with a version string
                // or hides.
                JLabel browserInfo = new JLabel("...", browser.getIcon(), JLabel.LEFT);
                browserInfo.setToolTipText(browser.getName());
                // Index 0 inserts the Firefox label ahead of everything, including myES6Label,
                // while -1 appends the others in enum order.
                myBrowsersInfo.add(browserInfo, browser == BrowsersConfiguration.BrowserFamily.FIREFOX ? 0 : -1);
                myBrowsersLabels.put(browser, browserInfo);
            }
        }
    }

    /**
     * Refreshes the browser labels here instead of depending on the combo box listener.
     */
    public void setLanguageLevel(JSLanguageLevel level) {
        myJSLanguageVersion.getModel().setSelectedItem(level);
        updateBrowsersInfo(level);
    }

    public void setPreferStrict(boolean preferStrict) {
        myPreferStrict.setSelected(preferStrict);
    }

    public boolean isPreferStrict() {
        return myPreferStrict.isSelected();
    }

    public void setWeakerCompletionTypeGuess(boolean selected) {
        myWeakerCompletionTypeGuess.setSelected(selected);
    }

    public boolean getWeakerCompletionTypeGuess() {
        return myWeakerCompletionTypeGuess.isSelected();
    }

    /**
     * A null level is treated as an empty map, which hides every browser label and shows
     * myES6Label. For example, JS_1_6 gives only FIREFOX "1.5+", so the Firefox label reads
     * "1.5+", the other labels are hidden and myES6Label is hidden.
     */
    private void updateBrowsersInfo(@Nullable JSLanguageLevel level) {
        EnumMap<BrowsersConfiguration.BrowserFamily, String> supportedBrowsers;
        supportedBrowsers = level == null ? new EnumMap<BrowsersConfiguration.BrowserFamily, String>(BrowsersConfiguration.BrowserFamily.class) : getSupportedBrowsers(level);
        for (BrowsersConfiguration.BrowserFamily browser : myBrowsersLabels.keySet()) {
            String versions = supportedBrowsers.get(browser);
            if (versions == null) {
                myBrowsersLabels.get(browser).setVisible(false);
            }
            else {
                myBrowsersLabels.get(browser).setVisible(true);
                myBrowsersLabels.get(browser).setText(versions);
            }
        }
        // This is true for ES6, for a null level, and for any level that reaches the default
        // branch with assertions disabled.
        myES6Label.setVisible(supportedBrowsers.isEmpty());
    }

    /**
     * Returns a new map on each call: JS_1_5 and ES5 list five browsers, JS_1_6 through JS_1_8_5
     * list only Firefox, and ES6 lists none. An unlisted level fails the assertion when assertions
     * are on; with them off it returns an empty map and is shown like ES6.
     */
    private static EnumMap<BrowsersConfiguration.BrowserFamily, String> getSupportedBrowsers(JSLanguageLevel level) {
        EnumMap<BrowsersConfiguration.BrowserFamily, String> result = new EnumMap<BrowsersConfiguration.BrowserFamily, String>(BrowsersConfiguration.BrowserFamily.class);
        switch (level) {
            case JS_1_5:
                result.put(BrowsersConfiguration.BrowserFamily.EXPLORER, "5.5+");
                result.put(BrowsersConfiguration.BrowserFamily.CHROME, "1.0+");
                result.put(BrowsersConfiguration.BrowserFamily.FIREFOX, "1.0+");
                result.put(BrowsersConfiguration.BrowserFamily.OPERA, "6.0+");
                result.put(BrowsersConfiguration.BrowserFamily.SAFARI, "3.0+");
                break;
            case ES5:
                result.put(BrowsersConfiguration.BrowserFamily.EXPLORER, "9.0+");
                result.put(BrowsersConfiguration.BrowserFamily.CHROME, "13.0+");
                result.put(BrowsersConfiguration.BrowserFamily.FIREFOX, "4.0+");
                result.put(BrowsersConfiguration.BrowserFamily.OPERA, "11.6+");
                result.put(BrowsersConfiguration.BrowserFamily.SAFARI, "5.1+");
                break;
            case JS_1_6:
                result.put(BrowsersConfiguration.BrowserFamily.FIREFOX, "1.5+");
                break;
            case JS_1_7:
                result.put(BrowsersConfiguration.BrowserFamily.FIREFOX, "2.0+");
                break;
            case JS_1_8:
                result.put(BrowsersConfiguration.BrowserFamily.FIREFOX, "3.0+");
                break;
            case JS_1_8_5:
                result.put(BrowsersConfiguration.BrowserFamily.FIREFOX, "4.0+");
                break;
            case ES6:
                break;
            default:
                assert false : "Not all possible dialects listed for supported browser versions";
        }
        return result;
    }

    /**
     * Lays out a 4x4 grid with a 15-pixel vertical gap. Row 0 holds the label, combo box, browser
     * info and a horizontal spacer. Rows 1 and 2 hold the strict and weaker-guess checkboxes, each
     * spanning all four columns. Row 3 is a vertical spacer that takes the leftover height.
     */
    private void $$$setupUI$$$() {
        // Must come first so that the components added below already exist.
        createUIComponents();
        JPanel panel = new JPanel();
        myMainPanel = panel;
        panel.setLayout(new GridLayoutManager(4, 4, new Insets(0, 0, 0, 0), -1, 15, false, false));
        JBLabel label = new JBLabel();
        // The label text goes through $$$loadLabelText$$$ so that an '&' marker becomes the
        // mnemonic instead of showing as text.
        $$$loadLabelText$$$(label,
                ResourceBundle.getBundle("com/intellij/lang/javascript/JavaScriptBundle")
                .getString("js.language.version.label"));
        panel.add(label, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null));
        panel.add(myJSLanguageVersion, new GridConstraints(0, 1, 1, 1, 8, 1, 2, 0, null, null, null));
        panel.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
        panel.add(new Spacer(), new GridConstraints(3, 0, 1, 4, 0, 2, 1, 6, null, null, null));
        // Column 2 puts the browser labels between the combo box and the spacer in column 3.
        panel.add(myBrowsersInfo, new GridConstraints(0, 2, 1, 1, 0, 3, 3, 3, null, null, null));
        JBCheckBox weakerGuessBox = new JBCheckBox();
        myWeakerCompletionTypeGuess = weakerGuessBox;
        weakerGuessBox.setToolTipText(ResourceBundle.getBundle("com/intellij/lang/javascript/JavaScriptBundle")
                .getString("settings.javascript.weaker.completion.type.guess.tooptip"));
        weakerGuessBox.setMargin(new Insets(0, 0, 0, 0));
        $$$loadButtonText$$$(weakerGuessBox,
                ResourceBundle.getBundle("com/intellij/lang/javascript/JavaScriptBundle")
                .getString("settings.javascript.weaker.completion.type.guess"));
        panel.add(weakerGuessBox, new GridConstraints(2, 0, 1, 4, 8, 0, 0, 0, null, null, null));
        JBCheckBox preferStrictBox = new JBCheckBox();
        myPreferStrict = preferStrictBox;
        preferStrictBox.setMargin(new Insets(0, 0, 0, 0));
        $$$loadButtonText$$$(preferStrictBox,
                ResourceBundle.getBundle("com/intellij/lang/javascript/JavaScriptBundle")
                .getString("settings.javascript.prefer.strict"));
        panel.add(preferStrictBox, new GridConstraints(1, 0, 1, 4, 8, 0, 0, 0, null, null, null));
    }

    /**
     * Returns the same panel as getPanel.
     */
    public JComponent $$$getRootComponent$$$() {
        return myMainPanel;
    }

    // Strips '&' markers from the text and uses the first marked character as mnemonic
    private void $$$loadLabelText$$$(JLabel label, String text) {
        // Example: "E&xit" becomes "Exit" with mnemonic 'x' at index 1, "A&&B" becomes "A&B" with
        // no mnemonic, and a trailing '&' is dropped.
        StringBuffer buffer = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '&') {
                index++;
                if (index == text.length()) {
                    break;
                }
                if (!haveMnemonic && text.charAt(index) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(index);
                    // The index is taken in the stripped text, not in the original string.
                    mnemonicIndex = buffer.length();
                }
            }
            buffer.append(text.charAt(index));
        }
        label.setText(buffer.toString());
        if (haveMnemonic) {
            label.setDisplayedMnemonic(mnemonic);
            label.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    // Strips '&' markers from the text and uses the first marked character as mnemonic
    private void $$$loadButtonText$$$(AbstractButton button, String text) {
        // Parses the text the same way as $$$loadLabelText$$$. For example, "&Use" becomes "Use"
        // with mnemonic 'U' at index 0.
        StringBuffer buffer = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '&') {
                index++;
                if (index == text.length()) {
                    break;
                }
                if (!haveMnemonic && text.charAt(index) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(index);
                    mnemonicIndex = buffer.length();
                }
            }
            buffer.append(text.charAt(index));
        }
        button.setText(buffer.toString());
        if (haveMnemonic) {
            // Here the mnemonic is set on the button itself, where the label version uses
            // setDisplayedMnemonic.
            button.setMnemonic(mnemonic);
            button.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
