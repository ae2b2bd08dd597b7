/*
 * A quick fix that opens the package.json lying directly in a given package directory in an editor
 * and moves focus there. The directory and the package name are fixed when the fix is made; the
 * name only shapes the text shown to the user, while the directory decides what is opened.
 */
package com.intellij.javascript.nodejs.packageJson.codeInsight;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Opens the package.json of an installed package (found in its directory under node_modules) in an
 * editor, so its installed version can be seen.
 */
public class OpenInstalledPackageQuickFix implements LocalQuickFix {
  private final VirtualFile myPackageDir;
  private final String myPackageName;

  public OpenInstalledPackageQuickFix(@NotNull VirtualFile packageDir, @NotNull String packageName) {
    myPackageDir = packageDir;
    myPackageName = packageName;
  }

  @Override
  public @NotNull String getName() {
    return "Open installed " + myPackageName + "/package.json";
  }

  @Override
  public @NotNull String getFamilyName() {
    return "Open installed package.json";
  }

  @Override
  public boolean startInWriteAction() {
    // Opening a file changes no document, so the fix runs outside a write action.
    return false;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The directory may have been deleted between offering and applying the fix; then nothing
    // happens.
    if (!myPackageDir.isValid()) return;
    VirtualFile packageJson = myPackageDir.findChild("package.json");
    // A directory without a package.json also makes the fix do nothing.
    if (packageJson != null) {
      FileEditorManager.getInstance(project).openFile(packageJson, true);
    }
  }
}
