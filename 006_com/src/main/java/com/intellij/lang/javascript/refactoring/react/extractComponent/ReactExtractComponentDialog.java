/*
 * Shows a dialog with a name field and one radio button per component type, all in a single button
 * group. The button for the type the handler stores as last used starts selected, and on OK the
 * chosen type is written back before the dialog closes. doValidate checks the trimmed name with
 * the given validator, and callers read the trimmed name and the selected type afterwards.
 */
package com.intellij.lang.javascript.refactoring.react.extractComponent;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.InputValidatorEx;
import com.intellij.openapi.ui.ValidationInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import java.util.EnumMap;
import java.util.Map;

/** Asks the name and the kind of the extracted component; the kind chosen last is offered first and kept. */
public class ReactExtractComponentDialog extends DialogWrapper {
  private final InputValidatorEx myValidator;
  private final JTextField myNameField;
  /**
   * EnumMap keeps the buttons in the enum's declaration order, which is also the order they are
   * added to the panel and searched in.
   */
  private final Map<ReactExtractComponentHandler.ComponentType, JRadioButton> myTypeButtons =
    new EnumMap<>(ReactExtractComponentHandler.ComponentType.class);

  public ReactExtractComponentDialog(@Nullable Project project, @NotNull InputValidatorEx validator, @NotNull String defaultName) {
    super(project);
    myValidator = validator;
    myNameField = new JTextField(defaultName);
    ButtonGroup group = new ButtonGroup();
    ReactExtractComponentHandler.ComponentType last = ReactExtractComponentHandler.getLastComponentType();
    for (ReactExtractComponentHandler.ComponentType type : ReactExtractComponentHandler.ComponentType.values()) {
      // Only the last used type's button starts selected; if no type matches, no button is
      // selected at first.
      JRadioButton button = new JRadioButton(type.description, type == last);
      group.add(button);
      myTypeButtons.put(type, button);
    }
    setTitle(ReactExtractComponentHandler.getRefactoringTitle());
    // init() comes last so that the field and buttons exist before DialogWrapper builds the center
    // panel from them.
    init();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(new JLabel("Component name:"));
    panel.add(myNameField);
    myTypeButtons.values().forEach(panel::add);
    return panel;
  }

  @Override
  public @Nullable JComponent getPreferredFocusedComponent() {
    return myNameField;
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    String error = myValidator.getErrorText(getSelectedName());
    // A non-null error message is reported against the name field; null means the name is
    // accepted.
    return error == null ? null : new ValidationInfo(error, myNameField);
  }

  @Override
  protected void doOKAction() {
    // Stored before super.doOKAction closes the dialog, so the next dialog offers this type first.
    ReactExtractComponentHandler.setLastComponentType(getSelectedType());
    super.doOKAction();
  }

  @NotNull
  public String getSelectedName() {
    // Surrounding spaces are dropped, both for validation and for the caller.
    return myNameField.getText().trim();
  }

  @NotNull
  public ReactExtractComponentHandler.ComponentType getSelectedType() {
    for (Map.Entry<ReactExtractComponentHandler.ComponentType, JRadioButton> entry : myTypeButtons.entrySet()) {
      if (entry.getValue().isSelected()) return entry.getKey();
    }
    // With no button selected, Class is returned.
    return ReactExtractComponentHandler.ComponentType.Class;
  }
}
