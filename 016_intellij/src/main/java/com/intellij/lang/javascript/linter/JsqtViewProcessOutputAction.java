/*
 * An intention that shows the command line, the folder and the output of a linter run in an
 * information dialog titled with the given title. It is always available and runs outside a write
 * action. getDetails builds the text: a command line and a working-directory line only when each
 * was given, stdout followed by a line break only when it is non-empty, and then stderr exactly as
 * it came.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * Shows the command line and the output of a failed linter run.
 */
public class JsqtViewProcessOutputAction implements IntentionAction {
  private final String myTitle;
  private final Icon myIcon;
  private final GeneralCommandLine myCommandLine;
  private final String myWorkingDirectory;
  private final ProcessOutput myOutput;

  public JsqtViewProcessOutputAction(@NotNull String title,
                                     @Nullable Icon icon,
                                     @Nullable GeneralCommandLine commandLine,
                                     @Nullable String workingDirectory,
                                     @NotNull ProcessOutput output) {
    myTitle = title;
    myIcon = icon;
    myCommandLine = commandLine;
    myWorkingDirectory = workingDirectory;
    myOutput = output;
  }

  @Override
  public @NotNull String getText() {
    return "Show details";
  }

  @Override
  public @NotNull String getFamilyName() {
    // Reusing the display text puts every instance in one family, whatever its title.
    return getText();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
    Messages.showInfoMessage(getDetails(), myTitle);
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  /** The command (and the folder it ran in, when given), then stdout and stderr. */
  @NotNull String getDetails() {
    StringBuilder text = new StringBuilder();
    if (myCommandLine != null) {
      text.append("Command: ").append(myCommandLine.getCommandLineString()).append('\n');
    }
    if (myWorkingDirectory != null) {
      text.append("Working directory: ").append(myWorkingDirectory).append('\n');
    }
    // With an empty stdout, a stderr of "boom" and only a command line given, the text is
    // "Command: <cmd>\n" followed directly by "boom", with no blank line between them.
    if (!myOutput.getStdout().isEmpty()) {
      text.append(myOutput.getStdout()).append('\n');
    }
    text.append(myOutput.getStderr());
    return text.toString();
  }
}
