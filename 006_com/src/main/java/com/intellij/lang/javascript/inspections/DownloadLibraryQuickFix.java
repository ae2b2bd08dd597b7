/*
 * Quick fix that downloads a JavaScript library file from the URL text of the flagged element and
 * registers it as a global scripting library. applyFix unquotes the element text and passes it,
 * with the selected editor and the containing file, to download. In unit-test mode download
 * fetches once, inline, into myTestRoot; otherwise a cancellable background task retries until it
 * succeeds or the user declines the error dialog's retry. A successful path goes to addLibrary,
 * which posts doAddLibrary to the UI thread, where the user picks the roots to associate and a
 * write action creates or extends the library, and a balloon near the caret reports success.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.documentation.JSExternalLibraryDocBundle;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.library.download.JSDownloadManager;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.net.IOExceptionDialog;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryManager;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ScriptingLibraryTable;
import com.intellij.webcore.libraries.ui.ModuleScopeSelectionDialog;
import com.intellij.webcore.libraries.ui.ModuleScopeSelectionView;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DownloadLibraryQuickFix implements LocalQuickFix {
  private static final Logger LOG = Logger.getInstance(JSUnresolvedLibraryURLInspection.class);
  /**
   * Root directory handed to every JSDownloadManager this fix creates, in both the test and the
   * background path; null unless setTestRoot was called.
   */
  private String myTestRoot;

  public void setTestRoot(String testRoot) {
    myTestRoot = testRoot;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return JavaScriptBundle.message("js.library.download.fix");
  }

  @Override
  public boolean startInWriteAction() {
    // The fix runs outside a write action: it downloads and may show dialogs, and doAddLibrary
    // opens its own write actions only around the VFS refresh and the library changes.
    return false;
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement attrValue = descriptor.getPsiElement();
    if (attrValue != null) {
      // The element text is the quoted literal, so its quotes are removed before use, e.g.
      // 'a/b.js' becomes a/b.js.
      String location = StringUtil.unquoteString(attrValue.getText());
      Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
      PsiFile psiFile = attrValue.getContainingFile();
      // A missing containing file yields a null referencing file, which is later passed as is to
      // the scope selection view.
      download(editor, project, psiFile != null ? psiFile.getVirtualFile() : null, location);
    }
  }

  public void download(@Nullable final Editor editor, @NotNull final Project project,
                       @Nullable final VirtualFile referencingFile, @NotNull final String libraryFileUrl) {
    // Test mode skips the background task, progress and retry dialogs: one synchronous download,
    // and the library is added only when a non-empty path comes back.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      final JSDownloadManager downloadManager = new JSDownloadManager(myTestRoot);
      String targetPath = downloadManager.download(libraryFileUrl, "");
      if (StringUtil.isNotEmpty(targetPath)) {
        addLibrary(project, referencingFile, libraryFileUrl, targetPath);
      }
      return;
    }
    // The task can be cancelled; run executes on a background thread, so the balloon is posted to
    // the UI thread with invokeLater.
    Task.Backgroundable task = new Task.Backgroundable(project, JavaScriptBundle.message("js.library.downloading.library"), true, PerformInBackgroundOption.DEAF) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        final JSDownloadManager downloadManager = new JSDownloadManager(myTestRoot);
        // Lets the download report progress through this task's indicator.
        downloadManager.setProgressIndicator(indicator);
        JSDownloadManager.JSDownloadException exception = null;
        String downloadedLibraryFilePath = null;

        // retry as long as the user asks for it in the error dialog
        boolean tryAgain = true;
        while (tryAgain) {
          downloadedLibraryFilePath = downloadManager.download(libraryFileUrl, "");
          // Success is judged by getLastException, not by the returned path; a null exception ends
          // the loop keeping the path of that attempt.
          exception = downloadManager.getLastException();

          if (exception == null) {
            break;
          }

          String reason = exception.getReason();
          // Avoids repeating the URL when the reason already contains it.
          String dialogText = reason.contains(libraryFileUrl) ? reason : "Failed to download " + libraryFileUrl + ". " + reason;

          // The dialog's answer decides whether to loop again; declining leaves exception
          // non-null, so the fix only logs it.
          tryAgain = IOExceptionDialog.showErrorDialog("Download Error", dialogText);
        }

        if (exception != null) {
          LOG.info(exception);
        }
        else {
          // The last attempt had no exception, so its path is expected to be set; requireNonNull
          // throws rather than pass null on.
          addLibrary(project, referencingFile, libraryFileUrl, Objects.requireNonNull(downloadedLibraryFilePath));
          if (editor != null) {
            // getActualSource is read when the posted lambda runs on the UI thread, not when it is
            // posted.
            ApplicationManager.getApplication().invokeLater(() -> showStatus(project, editor,
                                                                             "Successfully downloaded " + downloadManager.getActualSource(),
                                                                             MessageType.INFO));
          }
        }
      }
    };
    // BackgroundableProcessIndicator supplies the visible progress for the task started
    // asynchronously.
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, new BackgroundableProcessIndicator(task));
  }

  private static void showStatus(final Project project, final Editor editor, final String message, final MessageType messageType) {
    final Component component = editor.getComponent();
    Balloon balloon = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(message,
                                               messageType.getDefaultIcon(), messageType.getPopupBackground(), null)
      .createBalloon();
    // Anchors the balloon 20 pixels below the caret position, in coordinates of the editor
    // component.
    Point caretPoint = editor.logicalPositionToXY(editor.getCaretModel().getLogicalPosition());
    caretPoint.translate(0, 20);
    RelativePoint point = new RelativePoint(component, caretPoint);
    balloon.show(point, Balloon.Position.below);
    // Ties the balloon to the project, so it is disposed with the project at the latest.
    Disposer.register(project, balloon);
  }

  private static void addLibrary(@NotNull final Project project,
                                 @Nullable final VirtualFile referencingFile,
                                 @NotNull final String libraryFileUrl,
                                 @NotNull final String downloadedLibraryFilePath) {
    // Both download paths end here; the work moves to the UI thread because it may show a dialog,
    // and is dropped if the project is disposed first.
    ApplicationManager.getApplication().invokeLater(
      () -> doAddLibrary(project, referencingFile, libraryFileUrl, downloadedLibraryFilePath),
      project.getDisposed());
  }

  private static void doAddLibrary(@NotNull final Project project,
                                   @Nullable final VirtualFile referencingFile,
                                   @NotNull final String libraryFileUrl,
                                   @NotNull final String downloadedLibraryFilePath) {

    final File libFile = new File(downloadedLibraryFilePath);
    // The download is expected to have written the file before this point.
    assert libFile.exists() : "Library file does not exist at " + downloadedLibraryFilePath;

    // Refreshing makes a freshly written file visible in the VFS; the refresh runs in a write
    // action.
    final VirtualFile librarySourceFile = WriteAction.compute(() -> LocalFileSystem.getInstance().refreshAndFindFileByIoFile(libFile));

    if (librarySourceFile != null && librarySourceFile.exists()) {
      final String libraryName = JSLibraryUtil.getLibName(libraryFileUrl);
      final List<VirtualFile> roots = getRootsToAssociateWith(project, referencingFile, libraryName);
      // A null list means the user cancelled the scope dialog, so nothing is added and the
      // downloaded file is left on disk.
      if (roots == null) return;

      WriteAction.run(() -> {
        final ScriptingLibraryManager libraryManager = JSLibraryManager.getInstance(project);
        final LibraryTable libTable = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.GLOBAL);
        Library library = libTable.getLibraryByName(libraryName);

        // New library: created at global level with the single source file and at most one
        // documentation URL, then mapped to each chosen root.
        if (library == null) {
          String libUrl = VfsUtilCore.pathToUrl(libFile.getAbsolutePath());

          String docUrl = null;
          // Framework detection from the file URL chooses the doc key; with no framework or no
          // key, docUrl stays null and the docs array is empty.
          ScriptingFrameworkDescriptor framework = JSProjectUtil.detectFramework(libUrl);
          if (framework != null) {
            String key = JSExternalLibraryDocBundle.getBaseKey(framework.getFrameworkName(), framework.getFrameworkVersion());
            if (key != null) {
              docUrl = JSExternalLibraryDocBundle.getBaseUrl(key);
            }
          }

          ScriptingLibraryModel model =
            libraryManager.createLibrary(
              libraryName, new VirtualFile[]{librarySourceFile}, VirtualFile.EMPTY_ARRAY, docUrl == null ? ArrayUtilRt.EMPTY_STRING_ARRAY : new String[]{docUrl},
              ScriptingLibraryModel.LibraryLevel.GLOBAL, false
            );
          model.setFrameworkDescriptor(framework);
          final ScriptingLibraryMappings mappings = libraryManager.getLibraryMappings();
          for (VirtualFile root : roots) {
            // In unit-test mode roots holds a single null element, which is passed to associate as
            // is.
            mappings.associate(root, libraryName);
          }
          // Commits the new library and its root mappings inside the same write action.
          libraryManager.commitChanges();

        }
        else {
          // Existing library: the file is merged into its source set, so downloading the same file
          // twice keeps one entry. A missing or non-global model is left unchanged, and the chosen
          // roots are not used in this branch.
          ScriptingLibraryTable libraryTable = libraryManager.getScriptingLibraryTable();
          final ScriptingLibraryModel model = libraryTable.getModel(library);
          if (model != null && model.getLibraryLevel() == ScriptingLibraryModel.LibraryLevel.GLOBAL) {
            Set<VirtualFile> sources = model.getSourceFiles();
            Set<VirtualFile> result = new HashSet<>(sources);
            result.add(librarySourceFile);

            model.setSourceFiles(VfsUtilCore.toVirtualFileArray(result));
            libraryManager.commitChanges();
          }
        }
      });
    }
    else {
      // Reached when the refresh cannot find the downloaded file in the VFS.
      LOG.error("Library file not found: " + downloadedLibraryFilePath + ", file = " + libraryFileUrl);
    }
  }

  @Nullable
  private static List<VirtualFile> getRootsToAssociateWith(@NotNull Project project,
                                                           @Nullable VirtualFile referencingFile,
                                                           @NotNull String libraryName) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      // Tests skip all UI and get a one-element list holding null.
      return Collections.singletonList(null);
    }

    ModuleScopeSelectionView view =
      new ModuleScopeSelectionView(project, referencingFile, true, false);
    // When the view reports isAssociateWithProjectView, its library scope is returned without
    // showing the dialog.
    if (view.isAssociateWithProjectView()) {
      return view.getLibraryScope();
    }
    ModuleScopeSelectionDialog dialog = new ModuleScopeSelectionDialog(project, libraryName, view);
    if (dialog.showAndGet()) {
      return dialog.getView().getLibraryScope();
    }
    // Cancelling the dialog returns null, which makes doAddLibrary stop.
    return null;
  }
}
