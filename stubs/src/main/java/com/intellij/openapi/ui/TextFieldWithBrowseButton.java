// Stand-in for the host: a text field with a "..." button that opens a file chooser.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> {
  private final JTextField myTextField;

  public TextFieldWithBrowseButton() {
    this(new JTextField());
  }

  public TextFieldWithBrowseButton(JTextField field) {
    super(new BorderLayout());
    myTextField = field;
    add(myTextField, BorderLayout.CENTER);
  }

  public JTextField getTextField() {
    return myTextField;
  }

  @Override
  public JTextField getChildComponent() {
    return myTextField;
  }

  public @NotNull String getText() {
    return myTextField.getText();
  }

  public void setText(String text) {
    myTextField.setText(text);
  }

  /**
   * This overload and the next register nothing, whereas in the host the button then opens a file
   * chooser and writes the choice into the field.
   */
  public void addBrowseFolderListener(@Nullable String title, @Nullable String description, @Nullable Project project,
                                      @NotNull FileChooserDescriptor fileChooserDescriptor) {
  }

  public void addBrowseFolderListener(@Nullable String title, @Nullable String description, @Nullable Project project,
                                      @NotNull FileChooserDescriptor fileChooserDescriptor,
                                      @NotNull TextComponentAccessor<? super JTextField> accessor) {
  }

  /** Makes the "..." button open a file chooser whose choice goes into the field (no chooser here). */
  public void addBrowseFolderListener(@NotNull TextBrowseFolderListener listener) {
    addActionListener(listener);
  }
}
