// Stand-in for the host: a dialog (none is shown here).
package com.intellij.openapi.ui;

import org.jetbrains.annotations.NotNull;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  private int myExitCode = CANCEL_EXIT_CODE;

  protected DialogWrapper(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project) {
  }

  protected DialogWrapper() {
  }

  /** The dialog that holds the component; no dialog is shown here. */
  public static @org.jetbrains.annotations.Nullable DialogWrapper findInstance(@org.jetbrains.annotations.Nullable java.awt.Component component) {
    return null;
  }

  protected DialogWrapper(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project, boolean canBeParent) {
  }

  /** The main component of the dialog. */
  protected @org.jetbrains.annotations.Nullable javax.swing.JComponent createCenterPanel() {
    return null;
  }

  /** The component focused when the dialog opens. */
  public @org.jetbrains.annotations.Nullable javax.swing.JComponent getPreferredFocusedComponent() {
    return null;
  }

  /** Whether the input is checked only once the user stops typing. */
  protected boolean postponeValidation() {
    return true;
  }

  /** The problem of the current input, or null when it is valid. */
  protected @org.jetbrains.annotations.Nullable ValidationInfo doValidate() {
    return null;
  }

  /** Closes the dialog with OK. */
  protected void doOKAction() {
    myExitCode = OK_EXIT_CODE;
  }

  public void setTitle(String title) {
  }

  /** Shows the dialog; none is shown here, so it ends cancelled. */
  public void show() {
    myExitCode = CANCEL_EXIT_CODE;
  }

  public int getExitCode() {
    return myExitCode;
  }

  protected void init() {
  }

  /** The help topic of the dialog's help button: none. */
  protected @org.jetbrains.annotations.Nullable String getHelpId() {
    return null;
  }

  /** Shows the dialog and tells whether it ended with OK (it ends cancelled here). */
  public boolean showAndGet() {
    show();
    return getExitCode() == OK_EXIT_CODE;
  }

  public @NotNull java.awt.Container getContentPane() {
    return new javax.swing.JPanel();
  }
  /** The "do not ask again" check box of a question. */
  public interface DoNotAskOption {
    boolean isToBeShown();

    void setToBeShown(boolean toBeShown, int exitCode);

    boolean canBeHidden();

    boolean shouldSaveOptionsOnCancel();

    @NotNull String getDoNotShowMessage();
  }
}
