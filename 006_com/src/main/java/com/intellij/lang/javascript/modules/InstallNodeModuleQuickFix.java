/*
 * Offers a quick fix and intention that installs the Node.js module named by an import (a string
 * literal or an ES6 from-clause), or runs the package manager's full install. Both entry points go
 * through applyFixImpl, which filters the candidate package.json files and, when more than one
 * valid file remains outside unit-test mode, asks the user to pick one in a popup before
 * invokeAction runs. invokeAction checks for an interpreter, then finds or creates package.json
 * and saves it. It restarts highlighting for the source file and hands the install to the light
 * npm installer, with a listener that reports errors and runs an optional success callback.
 * ModuleElementBase subclasses hold smart pointers, so the module name is read again from the PSI
 * on each use.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.icons.AllIcons;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.packaging.PackageManagementService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Comparable orders fixes of this class so that the install-all variant sorts before a
 * single-module install.
 */
public class InstallNodeModuleQuickFix implements LocalQuickFix,IntentionAction, JSModulesQuickFix, Comparable<FileModifier> {

  private final ModuleElement myModuleElement;
  private final boolean myInstallAll;
  private final boolean myAsDevDependency;
  private final List<VirtualFile> myPackageJsonFiles;

  /**
   * Name captured at construction; isAvailable compares it with the current name, so the fix is
   * hidden once the import text no longer yields the same module.
   */
  private final String myModuleName;

  /**
   * Set through setOnSuccessCallback and read once at the start of each install in invokeAction.
   */
  private @Nullable Runnable myOnSuccessCallback;


  /**
   * Defaults to installing just this module as a regular dependency.
   */
  public InstallNodeModuleQuickFix(@NotNull final ModuleElement module,
                                   @NotNull final Collection<? extends VirtualFile> virtualFiles) {
    this(module, false, false, virtualFiles);
  }

  public InstallNodeModuleQuickFix(@NotNull final ModuleElement module,
                                      boolean installAll,
                                      boolean asDevDependency,
                                      @NotNull final Collection<? extends VirtualFile> virtualFiles) {
    myModuleElement = module;
    myModuleName = module.getModuleName();
    myInstallAll = installAll;
    myAsDevDependency = asDevDependency;
    // Copied into a new list, so later changes to the caller's collection do not change the
    // candidates offered.
    myPackageJsonFiles = new ArrayList<>(virtualFiles);
  }

  @Nls
  @NotNull
  @Override
  public String getText() {
    // Uses the live name from the element rather than the one captured at construction.
    final String moduleName = myModuleElement.getModuleName();
    // The install-all flag takes precedence over the dev-dependency flag.
    if (myInstallAll) {
      final String caption = NpmManager.getInstance(myModuleElement.getProject()).getNpmInstallPresentableText();
      return JavaScriptBundle.message("node.js.quickfix.run.command", caption);
    }
    else if (myAsDevDependency) {
      return JavaScriptBundle.message("node.js.quickfix.install.node.module.with.dev.dependencies.text", moduleName);
    }
    return JavaScriptBundle.message("node.js.quickfix.install.node.module.text", moduleName);
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    return getText();
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JavaScriptBundle.message("node.js.quickfix.install.node.module.family.name");
  }

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, final PsiFile file) {
    // For example, if an import is edited from 'lodash' to 'lodash-es' after the fix was built,
    // the names differ and the fix is not offered.
    return StringUtil.equals(myModuleName, myModuleElement.getModuleName());
  }

  @Override
  public final void invoke(@NotNull final Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
    applyFixImpl(project, file);
  }

  @Override
  public final boolean startInWriteAction() {
    // Runs outside a write action because the flow may show a popup and dialogs and starts an
    // external install.
    return false;
  }

  @Override
  public final void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    // The file containing the problem element is the source used to locate a package.json when
    // none was chosen.
    applyFixImpl(project, descriptor.getPsiElement().getContainingFile());
  }

  private void applyFixImpl(@NotNull final Project project, @NotNull final PsiFile psiFile) {
    // The consumer may run later, from the popup's chosen-item callback, after this method has
    // returned.
    showSelectPackagePopupIfRequired(project, myPackageJsonFiles, given -> invokeAction(project, psiFile, given));
  }

  /** Runs {@code callback} once the module is installed without error. */
  public @NotNull InstallNodeModuleQuickFix setOnSuccessCallback(@NotNull Runnable callback) {
    myOnSuccessCallback = callback;
    return this;
  }

  public void invokeAction(@NotNull final Project project, @NotNull final PsiFile psiFile, @Nullable VirtualFile packageJson) {
    // The full install runs only when a package.json was chosen; with install-all and a null file,
    // control falls through to installing the single module.
    if (myInstallAll && packageJson != null) {
      InstallNodeLocalDependenciesAction.runAndShowConsole(project, packageJson);
      return;
    }

    final NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(project).getInterpreter();
    if (interpreter == null) {
      Messages.showErrorDialog(project,
                               JavaScriptBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.text"),
                               JavaScriptBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.title"));
      return;
    }

    // May create package.json under the guessed folder; null means no folder or file was found,
    // and the install is dropped without a message.
    packageJson = savePackageJson(project, packageJson, psiFile);
    if (packageJson == null) {
      return;
    }

    final String extra = buildExtraOptions(project, myAsDevDependency);
    String moduleName = myModuleElement.getModuleName();
    if (moduleName == null) {
      return;
    }

    // Re-runs analysis for the source file before the install is started.
    DaemonCodeAnalyzer.getInstance(project).restart(psiFile);

    // Stops here without a project base path, even though the working directory comes from
    // package.json.
    if (project.getBasePath() == null) {
      return;
    }

    // createListener registers the external update as started at call time, so that registration
    // happens here, before the installer runs.
    PackageManagementService.Listener installListener = createListener(project, packageJson, moduleName);
    Runnable onSuccess = myOnSuccessCallback;
    // The wrapper forwards both events to the install listener first, so its completion handling
    // runs before the success callback; the callback runs only when there is no error.
    PackageManagementService.Listener listener = onSuccess == null ? installListener : new PackageManagementService.Listener() {
      @Override
      public void operationStarted(String packageName) {
        installListener.operationStarted(packageName);
      }

      @Override
      public void operationFinished(String packageName, @Nullable PackageManagementService.ErrorDescription errorDescription) {
        installListener.operationFinished(packageName, errorDescription);
        if (errorDescription == null) onSuccess.run();
      }
    };

    NpmPackageInstallerLight installerLight = ServiceManager.getService(NpmPackageInstallerLight.class);
    // The install runs in the package.json folder, so the dependency is recorded in that manifest.
    File workingDir = new File(packageJson.getParent().getPath());
    installerLight.installPackage(project, interpreter, moduleName, null, workingDir, listener, extra);
  }

  @Nullable
  public static String buildExtraOptions(@NotNull Project project, boolean asDevDependency) {
    boolean isYarn = NpmUtil.isYarnAlikePackageRef(NpmManager.getInstance(project).getPackageRef());
    if (asDevDependency) {
      return isYarn ? "--dev" : "--save-dev";
    }
    return isYarn ? null : "--save";
  }

  @NotNull
  public static PackageManagementService.Listener createListener(@NotNull Project project,
                                                                 @Nullable VirtualFile packageJson,
                                                                 @NotNull String moduleName) {

    // The returned runnable ends the external update; operationFinished runs it whether or not the
    // install failed.
    Runnable done = PackageJsonDependenciesExternalUpdateManager.getInstance(project).externalUpdateStarted(packageJson, moduleName);

    return new PackageManagementService.Listener() {
      @Override
      public void operationStarted(String packageName) {
      }

      @Override
      public void operationFinished(String packageName, @Nullable PackageManagementService.ErrorDescription errorDescription) {
        done.run();
        // The error dialog reuses the title key of the no-interpreter dialog.
        if (errorDescription != null) {
          Messages.showErrorDialog(
            project,
            JavaScriptBundle.message("node.js.quickfix.install.node.module.error.prefix.text", errorDescription.getMessage()),
            JavaScriptBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.title"));
        }
      }
    };
  }

  @Override
  public int compareTo(@NotNull FileModifier o) {
    if (o instanceof InstallNodeModuleQuickFix) {
      return Comparing.compare(getCompareId(), ((InstallNodeModuleQuickFix)o).getCompareId());
    }
    return 0;
  }

  /**
   * Resolves or creates the manifest, then passes it to saveFile before the package manager reads
   * it; if no PSI file is found, the given file is kept unchanged.
   */
  private static VirtualFile savePackageJson(@NotNull Project project, @Nullable VirtualFile packageJson, @NotNull PsiFile source) {
    final PsiFile psiFile = ensurePackageJsonExist(project, packageJson, source);
    packageJson = psiFile != null ? psiFile.getVirtualFile() : packageJson;
    if (packageJson != null) {
      InstallNodeLocalDependenciesAction.saveFile(packageJson);
    }
    return packageJson;
  }

  @Nullable
  private static PsiFile ensurePackageJsonExist(@NotNull Project project,
                                                @Nullable VirtualFile packageJson,
                                                @NotNull PsiFile source) {
    if (packageJson != null) {
      return PsiManager.getInstance(project).findFile(packageJson);
    }
    else {
      VirtualFile folder = guessPackageJsonParentDir(source);
      if (folder == null) return null;
      PsiDirectory directory = PsiManager.getInstance(project).findDirectory(folder);
      if (directory == null) {
        return null;
      }
      PsiFile psiFile = directory.findFile("package.json");
      if (psiFile == null) {
        psiFile = PackageJsonUtil.createPackageJson(directory, false);
      }
      return psiFile;
    }
  }

  @Nullable
  private static VirtualFile guessPackageJsonParentDir(@NotNull PsiFile source) {
    VirtualFile sourceFile = PsiUtilCore.getVirtualFile(source);
    if (sourceFile != null) {
      VirtualFile contentRoot = ProjectFileIndex.getInstance(source.getProject()).getContentRootForFile(sourceFile, false);
      if (contentRoot != null) {
        return contentRoot;
      }
    }

    return ProjectUtil.guessProjectDir(source.getProject());
  }

  /**
   * Holds the element through a smart pointer so it can be found again after the file is reparsed.
   */
  abstract static class ModuleElementBase<T extends PsiElement> implements ModuleElement {

    protected final SmartPsiElementPointer<T> myPointer;

    ModuleElementBase(@NotNull final T element) {
      myPointer = SmartPointerManager.getInstance(element.getProject()).createSmartPsiElementPointer(element);
    }

    @Nullable
    @Override
    public String getModuleName() {
      // Returns null when the pointed element is gone or invalid; otherwise the subclass text is
      // passed through getNodeModuleName.
      final T element = myPointer.getElement();
      if (element == null || !element.isValid()) {
        return null;
      }
      return JSFileReferencesUtil.getNodeModuleName(getModuleNameImpl(element));
    }

    protected abstract String getModuleNameImpl(@NotNull T element);

    @Override
    @NotNull
    public Project getProject() {
      return myPointer.getProject();
    }

  }

  public interface ModuleElement {
    @Nullable
    public String getModuleName();

    @NotNull
    public Project getProject();
  }

  /**
   * Passes the element's raw text, whereas ES6FromClauseModuleElement unquotes its reference text
   * first.
   */
  static class StringLiteralModuleElement extends ModuleElementBase<PsiElement> {

    StringLiteralModuleElement(@NotNull final PsiElement literal) {
      super(literal);
    }

    @Override
    protected String getModuleNameImpl(@NotNull final PsiElement literal) {
      return StringUtil.notNullize(literal.getText());
    }
  }

  static class ES6FromClauseModuleElement extends ModuleElementBase<ES6FromClause> {

    ES6FromClauseModuleElement(@NotNull final ES6FromClause element) {
      super(element);
    }

    @Override
    protected String getModuleNameImpl(@NotNull final ES6FromClause element) {
      String referenceText = element.getReferenceText();
      // A null reference text becomes an empty string before unquoting.
      return JSStringUtil.unquoteStringLiteralValue(StringUtil.notNullize(referenceText));
    }
  }

  /**
   * The consumer gets null when no candidate is valid and the first valid file when exactly one is
   * valid or in unit-test mode; otherwise a popup is shown, and the consumer is not called if it
   * is dismissed without a choice.
   */
  static void showSelectPackagePopupIfRequired(@NotNull final Project project,
                                               @NotNull final List<VirtualFile> packageJsonFiles,
                                               @NotNull final Consumer<? super VirtualFile> consumer) {
    final List<VirtualFile> valid = ContainerUtil.filter(packageJsonFiles, file -> file.isValid());
    if (valid.isEmpty()) {
      consumer.consume(null);
      return;
    }

    if (valid.size() == 1 || ApplicationManager.getApplication().isUnitTestMode()) {
      consumer.consume(valid.get(0));
      return;
    }

    // Sorting affects only the order of entries shown in the popup.
    Collections.sort(valid, NodeModuleUtil.VIRTUAL_FILE_COMPARATOR);

    final JBPopup popup = JBPopupFactory.getInstance().createPopupChooserBuilder(valid)
      .setTitle(JavaScriptBundle.message("node.js.select.file", "package.json"))
      .setRenderer(SimpleListCellRenderer.<VirtualFile>create((JBLabel label, VirtualFile value, int index) -> {
        label.setText(value.getPath());
        label.setIcon(AllIcons.FileTypes.Json);
      }))
      .setItemChosenCallback(item -> {
        VirtualFile packageJson = item;
        if (packageJson != null) {
          consumer.consume(packageJson);
        }
      })
      .createPopup();

    // Anchors the popup to the selected text editor when there is one, otherwise centers it in the
    // current window.
    final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    if (editor != null) {
      popup.showInBestPositionFor(editor);
    }
    else {
      popup.showCenteredInCurrentWindow(project);
    }
  }

  private int getCompareId() {
    // Install-all gets 0 so it sorts ahead of single-module fixes, which get 1.
    return myInstallAll ? 0 : 1;
  }
}
