/*
 * Offers a high-priority quick fix that installs Node modules through npm. It either runs an
 * install of every dependency listed in a package.json, or installs one named module, optionally
 * saved into package.json as a regular or dev dependency. The constructor flags pick both the menu
 * text in getText and the path taken in invokeAction. For a single module, invokeAction marks it
 * as installing in PackageJsonDocumentDependencies and restarts highlighting. It then starts the
 * install, whose listener clears that mark when npm finishes.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.javascript.nodejs.NodeSettings;
import com.intellij.javascript.nodejs.NodeSettingsUtil;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.webcore.packaging.PackageManagementService;

import java.io.File;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstallNodeModuleQuickFix implements LocalQuickFix, HighPriorityAction {
  private final VirtualFile myModuleRoot;
  private final String myModule;
  private final boolean myRecordIntoPackageJson;
  private final boolean myInstallAll;
  private final boolean myAsDevDependency;
  private final VirtualFile myPackageJson;

  public InstallNodeModuleQuickFix(final VirtualFile moduleRoot,
                                   final String module,
                                   final boolean recordIntoPackageJson,
                                   final boolean installAll,
                                   final boolean asDevDependency,
                                   @Nullable final VirtualFile packageJson) {
    // Installing everything needs a package.json to run against; the other modes may pass null.
    assert !installAll || packageJson != null;
    myModuleRoot = moduleRoot;
    myModule = module;
    myRecordIntoPackageJson = recordIntoPackageJson;
    myInstallAll = installAll;
    myAsDevDependency = asDevDependency;
    myPackageJson = packageJson;
  }

  @Nls
  @NotNull
  public String getText() {
    // The save-to-package.json flag is checked first, so it decides the text even when
    // myInstallAll is also set.
    if (myRecordIntoPackageJson) {
      if (myAsDevDependency) {
        return JSBundle.message("node.js.quickfix.install.node.module.with.dev.dependencies.text", myModule);
      }
      return JSBundle.message("node.js.quickfix.install.node.module.with.dependencies.text", myModule);
    }
    if (myInstallAll) {
      return JSBundle
        .message("node.js.quickfix.run.npm.update.text", InstallNodeLocalDependenciesAction.guessNpmCommand(myPackageJson).getCliOption());
    }
    return JSBundle
      .message("node.js.quickfix.install.node.module.text", myModule);
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    return getText();
  }

  @Nls
  @NotNull
  public String getFamilyName() {
    return "Node.js";
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    invokeAction(project, descriptor.getPsiElement().getContainingFile());
  }

  private void invokeAction(@NotNull final Project project, @NotNull final PsiFile psiFile) {
    // If myInstallAll is set but no package.json was given (possible when assertions are off),
    // control falls through to the single-module install.
    if (myInstallAll && myPackageJson != null) {
      InstallNodeLocalDependenciesAction.runAndShowConsole(project, myPackageJson);
      return;
    }

    NodeSettings settings = NodeSettingsUtil.getSettings(project);

    // With no Node interpreter configured, an error dialog is shown and nothing is started or
    // marked as installing.
    if (StringUtil.isEmptyOrSpaces(settings.getInterpreterPath())) {
      Messages.showErrorDialog(project,
                               JSBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.text"),
                               JSBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.title"));
      return;
    }

    final String npmOptions;

    if (myRecordIntoPackageJson) {
      // Pending editor changes to package.json are written to disk first, so the file npm updates
      // with --save or --save-dev holds the editor's current content.
      savePackageJson();
      if (myAsDevDependency) {
        npmOptions = "--save-dev";
      }
      else {
        npmOptions = "--save";
      }
    }
    else {
      // Null passes no extra option, so npm installs the module without recording it.
      npmOptions = null;
    }

    final PackageJsonDocumentDependencies packageJsonDocumentDependencies = PackageJsonDocumentDependencies.getInstance();
    // The module is marked as installing before highlighting of the file restarts, so the new pass
    // runs with that mark in place.
    packageJsonDocumentDependencies.startInstall(myModule);
    DaemonCodeAnalyzer.getInstance(project).restart(psiFile);

    final PackageManagementService.Listener listener = new PackageManagementService.Listener() {
      @Override
      public void operationStarted(String packageName) {
      }

      @Override
      public void operationFinished(final String packageName, @Nullable final PackageManagementService.ErrorDescription errorDescription) {
        // The mark is cleared whether the install succeeded or failed; only a failure shows a
        // dialog.
        packageJsonDocumentDependencies.finishInstall(myModule);
        if (errorDescription != null) {
          Messages.showErrorDialog(project,
                                   JSBundle.message("node.js.quickfix.install.node.module.error.prefix.text", errorDescription.getMessage()),
                                   JSBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.title"));
        }
      }
    };

    final String basePath = project.getBasePath();

    // The listener never runs on this path, so the installing mark is cleared here to avoid
    // leaving it set.
    if (basePath == null) {
      packageJsonDocumentDependencies.finishInstall(myModule);
      return;
    }

    final NpmPackageInstallerLight installerLight =
      ((NpmPackageInstallerLight)ServiceManager.getService(NpmPackageInstallerLight.class));
    // npm runs in the project base directory rather than myModuleRoot, with no version given and
    // the options chosen above.
    installerLight.installPackage(project, settings, myModule, null, new File(basePath), listener, npmOptions);
  }

  private void savePackageJson() {
    // Nothing is saved when there is no package.json or it has no loaded document.
    if (myPackageJson != null) {
      final FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
      final Document document = fileDocumentManager.getDocument(myPackageJson);
      if (document != null) {
        fileDocumentManager.saveDocument(document);
      }
    }
  }
}
