/*
 * Offers to run npm install next to a given package.json, both as an inspection quick fix and as
 * an intention. Both entry points end in runInstall. runInstall first builds the command line on
 * the calling thread from the project's Node interpreter and npm package. It then runs the command
 * on a pooled thread, discards its output, logs a non-zero exit code and refreshes the folder. If
 * no usable interpreter or npm path is found, it logs a warning and runs nothing.
 */
package com.intellij.javascript.nodejs;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs "npm install" in the folder of a package.json, with the project's Node interpreter and npm
 * package.
 */
public class NpmInstallQuickFix implements LocalQuickFix, IntentionAction {
  private static final Logger LOG = Logger.getInstance(NpmInstallQuickFix.class);
  private final Project myProject;
  private final VirtualFile myPackageJson;

  public NpmInstallQuickFix(@NotNull Project project, @NotNull VirtualFile packageJson) {
    myProject = project;
    myPackageJson = packageJson;
  }

  @Override
  public @NotNull String getText() {
    return "Run 'npm install'";
  }

  @Override
  public @NotNull String getName() {
    return getText();
  }

  @Override
  public @NotNull String getFamilyName() {
    return getText();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    // Availability depends only on the package.json still being valid in the virtual file system;
    // the editor and file arguments are ignored.
    return myPackageJson.isValid();
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
    runInstall();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    runInstall();
  }

  @Override
  public boolean startInWriteAction() {
    // No PSI or document is changed here; the fix only builds a command line and starts a
    // background process, so no write action is requested.
    return false;
  }

  private void runInstall() {
    VirtualFile dir = myPackageJson.getParent();
    // A package.json with no parent folder has no working directory, so nothing is run.
    if (dir == null) {
      return;
    }
    final GeneralCommandLine commandLine;
    try {
      NodeJsLocalInterpreter interpreter =
        NodeJsLocalInterpreter.castAndValidate(NodeJsInterpreterManager.getInstance(myProject).getInterpreter());
      NodePackage npm = NpmManager.getInstance(myProject).getPackage();
      // npm is run through the interpreter: the node executable first, then npm's CLI script, then
      // "install".
      commandLine = new GeneralCommandLine(interpreter.getInterpreterSystemDependentPath(), NpmUtil.getValidNpmCliJsFilePath(npm), "install");
      commandLine.setWorkDirectory(dir.getPath());
    }
    catch (ExecutionException e) {
      LOG.warn("Cannot run npm install in " + dir.getPath() + ": " + e.getMessage());
      return;
    }
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        // Merging stderr into stdout leaves one stream to drain, and draining it keeps npm from
        // blocking on a full pipe before waitFor returns.
        commandLine.setRedirectErrorStream(true);
        Process process = commandLine.createProcess();
        try (InputStream out = process.getInputStream()) {
          out.transferTo(OutputStream.nullOutputStream());
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
          LOG.warn(commandLine.getCommandLineString() + " exited with " + exitCode);
        }
        // The asynchronous, recursive refresh lets the IDE see files npm wrote. It runs even after
        // a non-zero exit, but not after an exception or an interrupt.
        dir.refresh(true, true);
      }
      catch (ExecutionException | IOException e) {
        LOG.warn("Cannot run " + commandLine.getCommandLineString() + ": " + e.getMessage());
      }
      catch (InterruptedException e) {
        // Restores the interrupt flag on the pooled thread; the folder is not refreshed in this
        // case.
        Thread.currentThread().interrupt();
      }
    });
  }
}
