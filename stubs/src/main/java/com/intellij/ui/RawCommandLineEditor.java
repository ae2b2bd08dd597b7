// Stand-in for the host: a one-line editor of command-line parameters.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public class RawCommandLineEditor extends JPanel {
  private final JTextField myTextField = new JTextField();

  public RawCommandLineEditor() {
    super(new BorderLayout());
    add(myTextField, BorderLayout.CENTER);
  }

  public @NotNull String getText() {
    return myTextField.getText();
  }

  public void setText(@Nullable String text) {
    myTextField.setText(text);
  }

  /** Whether the field uses a monospaced font (the stand-in keeps its font); returns this editor. */
  public @NotNull RawCommandLineEditor withMonospaced(boolean monospaced) {
    return this;
  }

  public @NotNull JTextField getTextField() {
    return myTextField;
  }

  public void setDialogCaption(@Nullable String caption) {
  }
}
