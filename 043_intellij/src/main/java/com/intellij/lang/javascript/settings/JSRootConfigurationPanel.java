/*
 * Builds the Swing form for the JavaScript settings: a language level combo box, a row of
 * per-browser support labels beside it, and two checkboxes for prefer strict and weaker completion
 * type guess. The constructor runs $$$setupUI$$$, which first calls createUIComponents to make the
 * combo box and browser panel, then lays everything out in a grid. Picking a level in the combo
 * box, or setting one through setLanguageLevel, calls updateBrowsersInfo. That method shows each
 * browser's minimum version taken from getSupportedBrowsers and hides browsers missing from that
 * map. The getters and setters read and write the controls directly for JSRootConfigurable.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.ide.browsers.BrowsersConfiguration.BrowserFamily;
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
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRootConfigurationPanel {
  JPanel myMainPanel;
  JComboBox myJSLanguageVersion;
  private JPanel myBrowsersInfo;
  private JBCheckBox myPreferStrict;
  private JBCheckBox myWeakerCompletionTypeGuess;
  /**
   * Holds one label per BrowserFamily; the labels are created once in createUIComponents and then
   * updated in place by updateBrowsersInfo.
   */
  private EnumMap<BrowserFamily, JLabel> myBrowsersLabels = null;
  /**
   * Visible only when no browser has a version listed for the chosen level.
   */
  private JLabel myES6Label;

  public JSRootConfigurationPanel() {
    $$$setupUI$$$();
  }

  public JPanel getPanel() {
    return myMainPanel;
  }

  @NotNull
  public JSLanguageLevel getLanguageLevel() {
    // Reads the model's current selection, which holds JSLanguageLevel items from
    // JSLanguageVersionModel.
    return (JSLanguageLevel)myJSLanguageVersion.getModel().getSelectedItem();
  }

  private void createUIComponents() {
    myJSLanguageVersion = new JComboBox(new JSLanguageVersionModel());
    // Keeps the browser labels in step with the user's selections in the combo box.
    myJSLanguageVersion.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        final ComboBoxModel model = ((JComboBox)e.getSource()).getModel();
        // Acts only when the model is the JSLanguageVersionModel set just above, whose
        // getSelectedItem returns a JSLanguageLevel without a cast.
        if (model instanceof JSLanguageVersionModel) {
          final JSLanguageVersionModel jsModel = (JSLanguageVersionModel)model;
          final JSLanguageLevel level = jsModel.getSelectedItem();
          updateBrowsersInfo(level);
        }
      }
    });

    myBrowsersInfo = new JPanel();
    // Added before the loop, so it sits ahead of every browser label except Firefox's.
    myES6Label = new JLabel(JSBundle.message("js.language.version.not.supported.by.browsers"));
    myBrowsersInfo.add(myES6Label);
    if (myBrowsersLabels == null) {
      myBrowsersLabels = new EnumMap<BrowserFamily, JLabel>(BrowserFamily.class);
      for (BrowserFamily browser : BrowserFamily.values()) {
        final JLabel browserInfo = new JLabel("...", browser.getIcon(), SwingConstants.LEFT);
        browserInfo.setToolTipText(browser.getName());
        // Index 0 puts the Firefox label at the front of the panel, ahead of the ES6 label; index
        // -1 appends the others in enum order.
        myBrowsersInfo.add(browserInfo, (browser == BrowserFamily.FIREFOX ? 0 : -1));
        myBrowsersLabels.put(browser, browserInfo);
      }
    }
  }

  public void setLanguageLevel(final JSLanguageLevel level) {
    myJSLanguageVersion.getModel().setSelectedItem(level);
    updateBrowsersInfo(level);
  }

  public void setPreferStrict(final boolean preferStrict) {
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

  private void updateBrowsersInfo(@Nullable final JSLanguageLevel level) {
    // A null level is treated as an empty map, so every browser label is hidden and the ES6 label
    // is shown. ES6 produces the same result, because getSupportedBrowsers leaves its map empty
    // for that id.
    final EnumMap<BrowserFamily,String> supportedBrowsers = level == null ? new EnumMap<BrowserFamily, String>(BrowserFamily.class) : getSupportedBrowsers(level);
    // Example: JS_1_6 maps only FIREFOX to "1.5+", so the Firefox label reads 1.5+ and every other
    // browser label is hidden.
    for (BrowserFamily browser : myBrowsersLabels.keySet()) {
      final String versions = supportedBrowsers.get(browser);
      if (versions == null) {
        myBrowsersLabels.get(browser).setVisible(false);
      } else {
        myBrowsersLabels.get(browser).setVisible(true);
        myBrowsersLabels.get(browser).setText(versions);
      }
    }
    myES6Label.setVisible(supportedBrowsers.isEmpty());
  }

  private static EnumMap<BrowserFamily, String> getSupportedBrowsers(final JSLanguageLevel level) {
    final EnumMap<BrowserFamily, String> result = new EnumMap<BrowserFamily, String>(BrowserFamily.class);
    // Dispatches on the level's id string. An id with no case hits the default branch, where the
    // assertion fails if assertions are enabled; otherwise an empty map is returned.
    switch (level.getId()){
      case "JS_1_5":
        result.put(BrowserFamily.EXPLORER, "5.5+");
        result.put(BrowserFamily.CHROME, "1.0+");
        result.put(BrowserFamily.FIREFOX, "1.0+");
        result.put(BrowserFamily.OPERA, "6.0+");
        result.put(BrowserFamily.SAFARI, "3.0+");
        break;
      case "ES5":
        result.put(BrowserFamily.EXPLORER, "9.0+");
        result.put(BrowserFamily.CHROME, "13.0+");
        result.put(BrowserFamily.FIREFOX, "4.0+");
        result.put(BrowserFamily.OPERA, "11.6+");
        result.put(BrowserFamily.SAFARI, "5.1+");
        break;
      case "JS_1_6":
        result.put(BrowserFamily.FIREFOX, "1.5+");
        break;
      case "JS_1_7":
        result.put(BrowserFamily.FIREFOX, "2.0+");
        break;
      case "JS_1_8":
        result.put(BrowserFamily.FIREFOX, "3.0+");
        break;
      case "JS_1_8_5":
        result.put(BrowserFamily.FIREFOX, "4.0+");
        break;
      // ES6 adds no entries, which makes updateBrowsersInfo show the not-supported label.
      case "ES6":
        break;
      default:
        assert (false): "Not all possible dialects listed for supported browser versions";
    }
    return result;
  }

  /**
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    // Must run first: it creates myJSLanguageVersion and myBrowsersInfo, which the grid below
    // adds.
    createUIComponents();
    myMainPanel = new JPanel();
    // Four rows by four columns with 15 pixels between rows. Row 0 holds the label, combo box,
    // browser panel and a stretching spacer; rows 2 and 1 hold the two checkboxes spanning all
    // columns; row 3 holds a vertical spacer that takes spare height.
    myMainPanel.setLayout(new GridLayoutManager(4, 4, new Insets(0, 0, 0, 0), -1, 15, false, false));
    final JBLabel jBLabel1 = new JBLabel();
    $$$loadLabelText$$$(jBLabel1, ResourceBundle.getBundle("messages/JavaScriptBundle").getString("js.language.version.label"));
    myMainPanel.add(jBLabel1,
                    new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myMainPanel.add(myJSLanguageVersion, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                                                             GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                             null, 0, false));
    final Spacer spacer1 = new Spacer();
    myMainPanel.add(spacer1, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                 GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final Spacer spacer2 = new Spacer();
    myMainPanel.add(spacer2, new GridConstraints(3, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                 GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myMainPanel.add(myBrowsersInfo, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                        null, null, 0, false));
    final JBCheckBox jBCheckBox1 = new JBCheckBox();
    myWeakerCompletionTypeGuess = jBCheckBox1;
    jBCheckBox1.setToolTipText(ResourceBundle.getBundle("messages/JavaScriptBundle").getString("settings.javascript.weaker.completion.type.guess.tooptip"));
    $$$loadButtonText$$$(jBCheckBox1, ResourceBundle.getBundle("messages/JavaScriptBundle").getString("settings.javascript.weaker.completion.type.guess"));
    jBCheckBox1.setMargin(new Insets(0, 0, 0, 0));
    myMainPanel.add(jBCheckBox1, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                     GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                     null, 0, false));
    final JBCheckBox jBCheckBox2 = new JBCheckBox();
    myPreferStrict = jBCheckBox2;
    $$$loadButtonText$$$(jBCheckBox2, ResourceBundle.getBundle("messages/JavaScriptBundle").getString("settings.javascript.prefer.strict"));
    jBCheckBox2.setMargin(new Insets(0, 0, 0, 0));
    myMainPanel.add(jBCheckBox2, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                     GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                     null, 0, false));
  }

  /** 
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as getPanel.
    return myMainPanel;
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    // Strips ampersands from the resource text. A single & marks the next character as the
    // mnemonic, and only the first one counts; && becomes a literal &. For example, "&Language"
    // gives "Language" with mnemonic L at index 0, and "A&&B" gives "A&B" with no mnemonic.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for(int i=0; i<text.length(); i++){
      if (text.charAt(i) == '&') {
        i++;
        // A trailing & is dropped and ends the scan.
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index points into the stripped text rather than the input, because earlier
          // ampersands have already been removed.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
    // Same parsing as $$$loadLabelText$$$, but the mnemonic goes to a button through setMnemonic
    // instead of setDisplayedMnemonic.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for(int i=0; i<text.length(); i++){
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
