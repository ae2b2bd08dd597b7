/*
 * Builds the JavaScript settings form: a language-level combo with a browse button that opens the
 * per-file dialect mappings, an HTML description of the chosen level, a type-based-completion
 * checkbox and a Flow settings panel. Choosing a level refreshes the description and shows the
 * Flow panel only for FLOW. Callers load and save the values through the getters and setters.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.SwingHelper;
import com.intellij.webcore.libraries.ui.PerFileMappingsDialogWrapper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRootConfigurationPanel {
  JPanel myMainPanel;
  ComponentWithBrowseButton<JComboBox<JSLanguageLevel>> myJSLanguageComponent;
  JComboBox<JSLanguageLevel> myJSLanguageVersion;
  private JEditorPane myDescription;

  private JBCheckBox myOnlyTypeBasedCompletion;

  @NotNull private FlowJSConfigurationPanel myFlowSettings;

  public JSRootConfigurationPanel(@NotNull final Project project) {
    final JLabel versionLabel = new JLabel(JSBundle.message("js.language.version.label"));
    myJSLanguageVersion = new ComboBox<>(new JSLanguageVersionModel());

    myJSLanguageVersion.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Does nothing unless the source's model is a JSLanguageVersionModel. The Flow panel is
        // visible only while FLOW is selected and hidden for every other level.
        ComboBoxModel model = ((JComboBox)e.getSource()).getModel();
        if (model instanceof JSLanguageVersionModel) {
          JSLanguageVersionModel jsModel = (JSLanguageVersionModel)model;
          JSLanguageLevel level = jsModel.getSelectedItem();
          boolean isFlow = level == JSLanguageLevel.FLOW;
          myFlowSettings.getPanel().setVisible(isFlow);
          updateDescription(level);
        }
      }
    });
    // The browse button next to the combo does not browse for a file. It opens the per-file
    // dialect mapping dialog for this project.
    myJSLanguageComponent = new ComponentWithBrowseButton<JComboBox<JSLanguageLevel>>(myJSLanguageVersion, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        showJSDialectMappingsDialog(project);
      }
    });
    versionLabel.setLabelFor(myJSLanguageVersion);

    myDescription = SwingHelper.createHtmlViewer(true, null, null, null);

    // Lays out one row: the label and the combo each get a right inset of 10. The description
    // fills the remaining width through horizontal fill and a weightx of 1.0.
    JPanel languageVersionPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = JBUI.insetsRight(10);
    languageVersionPanel.add(versionLabel, c);
    c = new GridBagConstraints();
    c.insets = JBUI.insetsRight(10);
    languageVersionPanel.add(myJSLanguageComponent, c);
    c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1.0;
    languageVersionPanel.add(myDescription, c);

    myOnlyTypeBasedCompletion = new JBCheckBox(JSBundle.message("settings.javascript.only.type.based.completion"));
    myOnlyTypeBasedCompletion.setToolTipText(JSBundle.message("settings.javascript.only.type.based.completion.tooptip"));
    myFlowSettings = new FlowJSConfigurationPanel(project);
    // Stacks the rows with a vertical gap of 8. The trailing empty panel takes the leftover
    // height, so the rows stay at the top.
    myMainPanel = FormBuilder.createFormBuilder().setVerticalGap(8).addComponent(languageVersionPanel)
      .addComponent(myOnlyTypeBasedCompletion).addComponent(myFlowSettings.getPanel()).addComponentFillVertically(new JPanel(), 0)
      .getPanel();
  }

  public JPanel getPanel() {
    return myMainPanel;
  }

  @NotNull
  public JSLanguageLevel getLanguageLevel() {
    // The constructor installs a JSLanguageVersionModel, whose selection starts at DEFAULT and
    // only ever accepts listed levels, so the cast holds.
    final Object selectedItem = myJSLanguageVersion.getModel().getSelectedItem();
    return (JSLanguageLevel)selectedItem;
  }

  public void setLanguageLevel(JSLanguageLevel l) {
    // The model fires nothing when l equals the current level or is not in the visible list. The
    // description is therefore updated directly. For an unlisted l, the text changes while the
    // selection stays as it was.
    myJSLanguageVersion.getModel().setSelectedItem(l);
    updateDescription(l);
  }


  public void setOnlyTypeBasedCompletion(boolean onlyTypeBasedCompletion) {
    myOnlyTypeBasedCompletion.setSelected(onlyTypeBasedCompletion);
  }

  public boolean getOnlyTypeBasedCompletion() {
    return myOnlyTypeBasedCompletion.isSelected();
  }

  private void updateDescription(@Nullable final JSLanguageLevel l) {
    // A null level leaves the previous description in place.
    if (l == null) return;
    SwingHelper.setHtml(myDescription, l.getDescription(), null);
  }

  @NotNull
  public FlowJSConfigurationPanel getFlowPanel() {
    return myFlowSettings;
  }

  private void showJSDialectMappingsDialog(Project project) {
    // A new configurable is built on each click, and the dialog is parented on the main panel.
    JSDialectMappingsConfigurable configurable = new JSDialectMappingsConfigurable(project);
    DialogWrapper dialog = new PerFileMappingsDialogWrapper(myMainPanel, configurable);

    dialog.setTitle(JSBundle.message("js.dialect.settings.dialog.title"));
    dialog.show();
  }
}
