/*
 * Settings pane for a Puppet project wizard that collects a user name and a module name and shows
 * whether the puppet gem is available for the chosen Ruby SDK. The constructor builds the grid
 * layout and then wires listeners. Keystrokes in either field, SDK changes and finished gem
 * installs then copy the field values into the shared settings object and notify an optional
 * change listener. The version row switches between an SDK error, an install link and the
 * installed version. Clicking the link installs the gem in the background and refreshes the row
 * afterwards, and validateSettings checks the stored values against the patterns the module
 * creation action uses.
 */
package com.intellij.lang.puppet.ide.project;

import com.intellij.facet.ui.ValidationResult;
import com.intellij.lang.puppet.PuppetBundle;
import com.intellij.lang.puppet.ide.actions.CreatePuppetModuleAction;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.gem.GemDependency;
import org.jetbrains.plugins.ruby.gem.GemInstallUtil;
import org.jetbrains.plugins.ruby.wizard.RubyProjectGeneratorPane;
import org.jetbrains.plugins.ruby.wizard.RubySdkPanel;

public class PuppetProjectGeneratorPane extends RubyProjectGeneratorPane {
  private final PuppetProjectGeneratorSettings mySettings;
  private JPanel myAdditionalSettingsPanel;
  private JBTextField myUserNameField;
  private JBTextField myModuleNameField;
  private HyperlinkLabel myPuppetVersionLink;
  private Runnable mySettingsChangeListener;
  /**
   * Shared by both text fields; any document change saves both fields, not just the edited one.
   */
  DocumentListener myTextFieldListener;
  private RubySdkPanel mySdkPanel;

  public PuppetProjectGeneratorPane(final PuppetProjectGeneratorSettings settings) {
    super(settings);
    // Must run before the fields are touched below, because it creates the panel, the text fields
    // and the version link.
    $$$setupUI$$$();

    myTextFieldListener = new DocumentAdapter() {
      @Override
      protected void textChanged(final DocumentEvent e) {
        saveSettings();
      }
    };

    init();

    // Assigned only after init(), so code reached during init() cannot use mySettings yet;
    // saveSettings and the version update below rely on it being set.
    mySettings = settings;
    // mySdkPanel exists only if getSdkComboPane has already been called, since that method creates
    // it lazily; otherwise no gemset hook is installed.
    if (mySdkPanel != null) {
      mySdkPanel.setOnRVMGemsetChange(sdk -> updateVersionStringAndSaveSettings());
    }

    // Fills the version row before any listener can fire, so it shows the right state on first
    // display.
    updatePuppetVersionString();

    myUserNameField.getDocument().addDocumentListener(myTextFieldListener);
    myModuleNameField.getDocument().addDocumentListener(myTextFieldListener);
    mySettings.addSdkChangeListener(sdk -> updateVersionStringAndSaveSettings());

    // Clicking the link does nothing without an SDK; otherwise it shows an installing message and
    // installs the puppet gem in the background, and the completion callback redraws the version
    // row and saves the settings.
    myPuppetVersionLink.addHyperlinkListener(event -> {
      final Sdk sdk = mySettings.getEffectiveSdk();
      if (sdk == null) {
        return;
      }
      myPuppetVersionLink.setText(PuppetBundle.message("puppet.project.dialog.installing"));
      myPuppetVersionLink.repaint();
      GemInstallUtil.installAndAddGemsInBackground(sdk, null,
                                                   Collections.singletonList(GemDependency.create("puppet")),
                                                   true, false,
                                                   () -> updateVersionStringAndSaveSettings(),
                                                   new HashMap<>());
    });
  }

  /**
   * Fluent setter; the listener runs at the end of every saveSettings call, and null turns
   * notification off.
   */
  public PuppetProjectGeneratorPane withSettingsChangeListener(@Nullable final Runnable settingsChangeListener) {
    mySettingsChangeListener = settingsChangeListener;
    return this;
  }

  /**
   * Three states: without an effective SDK an error text, with an SDK but a null or empty version
   * an install link, otherwise the version string. Only the install link state makes the label
   * focusable, so keyboard focus reaches it only when clicking it can act.
   */
  private void updatePuppetVersionString() {
    final String version = mySettings.getPuppetVersion();
    boolean isFocusable = false;
    if (mySettings.getEffectiveSdk() == null) {
      myPuppetVersionLink.setText(RBundle.message("gem.facet.wizard.error.no.skd"));
    }
    else if (StringUtil.isEmpty(version)) {
      myPuppetVersionLink.setHyperlinkText("", PuppetBundle.message("puppet.project.dialog.install.link"), "");
      isFocusable = true;
    }
    else {
      myPuppetVersionLink.setText(version);
    }
    myPuppetVersionLink.setFocusable(isFocusable);
    myPuppetVersionLink.repaint();
  }

  /**
   * Creates the two components the layout code adds later; $$$setupUI$$$ calls it before anything
   * else.
   */
  private void createUIComponents() {
    myAdditionalSettingsPanel = new JPanel();
    myPuppetVersionLink = new FocusableHyperlinkLabel();
  }

  /**
   * Hyperlink label that draws a dotted rectangle in the tree selection border color while it has
   * focus, repainting on each focus change so the outline appears and disappears at once.
   */
  private static class FocusableHyperlinkLabel extends HyperlinkLabel {
    private boolean isFocused = false;

    public FocusableHyperlinkLabel() {
      super("");
      addFocusListener(new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {
          isFocused = true;
          repaint();
        }

        @Override
        public void focusLost(FocusEvent e) {
          isFocused = false;
          repaint();
        }
      });
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      if (isFocused) {
        g.setColor(UIUtil.getTreeSelectionBorderColor());
        // Subtracting one keeps the right and bottom edges inside the component: an 80 by 20 label
        // is outlined from (0,0) to (79,19), while a size of 1 or less in either direction gives 0
        // and skips drawing.
        final int width = getWidth() - 1;
        final int height = getHeight() - 1;
        if (width > 0 && height > 0) {
          UIUtil.drawDottedRectangle(g, 0, 0, width, height);
        }
      }
    }
  }

  @NotNull
  @Override
  protected JComponent getSettingsComponent() {
    return myAdditionalSettingsPanel;
  }

  @Nullable
  @Override
  protected RubySdkPanel getSdkComboPane() {
    // Creates the SDK panel once and returns the same instance on later calls, so the
    // constructor's null check sees the panel the base class asked for.
    if (mySdkPanel == null) {
      mySdkPanel = new RubySdkPanel();
    }
    return mySdkPanel;
  }

  public void updateVersionStringAndSaveSettings() {
    updatePuppetVersionString();
    saveSettings();
  }

  @NotNull
  @Override
  public ValidationResult validateSettings() {
    // Checks run in this order and only the first failure is reported.
    if (mySettings.getPuppetVersion() == null) {
      return createError("puppet.project.dialog.error.no.puppet");
    }
    // Example: "user1" passes \w+, while "my user" fails on the space.
    if (!CreatePuppetModuleAction.PUPPET_USER_NAME_PATTERN.matcher(mySettings.getUsername()).matches()) {
      return createError("puppet.project.dialog.error.username");
    }
    // Example: "ntp_2" passes, while "Ntp" or "2ntp" fail because the first character must be a
    // lowercase letter.
    if (!CreatePuppetModuleAction.PUPPET_MODULE_NAME_PATTERN.matcher(mySettings.getModuleName()).matches()) {
      return createError("puppet.project.dialog.error.modulename");
    }
    return ValidationResult.OK;
  }

  /**
   * Copies both fields into the settings on every call, then runs the change listener if one is
   * set; it is called from text edits, SDK changes and install completion.
   */
  final void saveSettings() {
    mySettings.setModuleName(myModuleNameField.getText());
    mySettings.setUsername(myUserNameField.getText());
    if (mySettingsChangeListener != null) {
      mySettingsChangeListener.run();
    }
  }

  private static ValidationResult createError(@NotNull final String messageKey) {
    return new ValidationResult(PuppetBundle.message(messageKey));
  }

  // Builds the settings panel layout: version link, user name and module name rows
  private void $$$setupUI$$$() {
    createUIComponents();
    // Four rows by five columns: row 0 holds the version label and link, rows 1 and 2 the user and
    // module name labels and fields, and row 3 only a spacer.
    myAdditionalSettingsPanel.setLayout(new GridLayoutManager(4, 5, new Insets(0, 0, 0, 0), -1, -1, false, true));
    final JBLabel versionLabel = new JBLabel();
    $$$loadLabelText$$$(versionLabel,
                        ResourceBundle.getBundle("com/intellij/lang/puppet/PuppetBundle").getString("puppet.project.dialog.puppet.version"));
    myAdditionalSettingsPanel.add(versionLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    myAdditionalSettingsPanel.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JLabel userNameLabel = new JBLabel();
    $$$loadLabelText$$$(userNameLabel,
                        ResourceBundle.getBundle("com/intellij/lang/puppet/PuppetBundle").getString("puppet.project.dialog.username"));
    myAdditionalSettingsPanel.add(userNameLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JLabel moduleNameLabel = new JBLabel();
    $$$loadLabelText$$$(moduleNameLabel,
                        ResourceBundle.getBundle("com/intellij/lang/puppet/PuppetBundle").getString("puppet.project.dialog.module.name"));
    myAdditionalSettingsPanel.add(moduleNameLabel, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    myAdditionalSettingsPanel.add(new Spacer(), new GridConstraints(1, 3, 1, 2, 0, 1, 6, 1, null, null, null));
    myAdditionalSettingsPanel.add(new Spacer(), new GridConstraints(2, 3, 1, 2, 0, 1, 6, 1, null, null, null));
    final JBTextField userNameField = new JBTextField();
    myUserNameField = userNameField;
    // The text fields span columns 1 and 2, with a minimum and preferred width of 100.
    myAdditionalSettingsPanel.add(userNameField,
                                  new GridConstraints(1, 1, 1, 2, 8, 0, 3, 3, new Dimension(100, -1), new Dimension(100, -1), null));
    final JBTextField moduleNameField = new JBTextField();
    myModuleNameField = moduleNameField;
    myAdditionalSettingsPanel.add(moduleNameField,
                                  new GridConstraints(2, 1, 1, 2, 8, 0, 3, 3, new Dimension(100, -1), new Dimension(100, -1), null));
    myAdditionalSettingsPanel.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    myAdditionalSettingsPanel.add(myPuppetVersionLink, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    // Linking each label to its field lets the label's mnemonic move focus into that field.
    userNameLabel.setLabelFor(userNameField);
    moduleNameLabel.setLabelFor(moduleNameField);
  }

  /**
   * Returns the same panel as getSettingsComponent.
   */
  public JComponent $$$getRootComponent$$$() {
    return myAdditionalSettingsPanel;
  }

  // '&' marks the mnemonic character, '&&' stands for a literal ampersand
  private void $$$loadLabelText$$$(final JLabel label, final String text) {
    final StringBuffer buffer = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    // Examples: "&User name" gives "User name" with mnemonic 'U' at index 0, "A&&B" gives "A&B"
    // with no mnemonic, and a trailing single '&' is dropped. Only the first single '&' sets the
    // mnemonic; later ones are removed but otherwise ignored.
    for (int index = 0; index < text.length(); index++) {
      if (text.charAt(index) == '&') {
        index++;
        if (index == text.length()) {
          break;
        }
        if (!haveMnemonic && text.charAt(index) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(index);
          // The index is taken in the output buffer, so removed ampersands do not shift it: in
          // "A&&B &Name" it is 4, pointing at 'N' in "A&B Name".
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
}
