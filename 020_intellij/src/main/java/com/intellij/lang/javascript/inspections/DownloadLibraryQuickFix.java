/*
 * Quick fix that takes the unquoted text of the flagged element as a location and downloads it
 * through JSDownloadManager in a synchronous, cancellable progress task. When the download yields
 * a path, the file is registered as a global scripting library on the event thread. The code
 * either creates a library named after the location or adds the file to an existing global library
 * of that name. Outside unit-test mode and with an editor, the outcome is shown in a balloon at
 * the caret, and a failed download opens a dialog that can restart the whole attempt.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.documentation.JSExternalLibraryDocBundle;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.library.download.JSDownloadManager;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbModePermission;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.impl.VfsRootAccess;
import com.intellij.psi.PsiElement;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.net.IOExceptionDialog;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryManager;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ScriptingLibraryTable;

import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class DownloadLibraryQuickFix implements LocalQuickFix {
  private static final Logger LOG = Logger.getInstance(JSUnresolvedLibraryURLInspection.class);
  /**
   * Passed to every JSDownloadManager that download creates; it stays null until setTestRoot is
   * called.
   */
  private String myTestRoot;

  /**
   * Call this before download, because each call to download builds its manager from the field's
   * value at that moment.
   */
  public void setTestRoot(String testRoot) {
    this.myTestRoot = testRoot;
    VfsRootAccess.allowRootAccess(JSDownloadManager.getTargetDirPath()); // allow reading from directory where the library was downloaded
  }


  @Override
  @NotNull
  public String getName() {
    // Throws IllegalStateException instead of returning null if the bundle lookup yields null,
    // which keeps the @NotNull contract.
    final String message = JSBundle.message("js.library.download.fix");
    if (message == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/inspections/DownloadLibraryQuickFix", "getName"));
    }
    return message;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    // The family name is the display name, so every instance of this fix belongs to the same
    // family.
    String name = getName();
    if (name == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/inspections/DownloadLibraryQuickFix", "getFamilyName"));
    }
    return name;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/intellij/lang/javascript/inspections/DownloadLibraryQuickFix", "applyFix"));
    }
    if (descriptor == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "descriptor", "com/intellij/lang/javascript/inspections/DownloadLibraryQuickFix", "applyFix"));
    }
    // A null element does nothing. Otherwise the text loses its quotes, so a string literal
    // 'lib.js' becomes lib.js, and the selected text editor may be null, in which case download
    // skips all UI.
    final PsiElement element = descriptor.getPsiElement();
    if (element != null) {
      String text = StringUtil.unquoteString(element.getText());

      Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
      download(editor, project, text);

    }
  }

  /**
   * Returns true when the manager reports no last error after the final attempt. If the user
   * cancels the progress, the error branch is skipped, so the result depends only on what
   * getLastError reports.
   */
  public boolean download(final Editor editor,
                          final Project project,
                          final String urlLocation) {
    // Read once on the calling thread. In test mode the progress indicator is not handed to the
    // manager, and errors go to the log instead of a dialog.
    final boolean testMode = ApplicationManager.getApplication().isUnitTestMode();

    // One manager serves every retry, so the checks after the loop see its state after the last
    // attempt.
    final JSDownloadManager downloadManager = new JSDownloadManager(myTestRoot);
    Runnable runnable = new Runnable() {
          // runs in a background process with progress
          @Override
          public void run() {
            ProgressIndicator progressIndicator = ProgressManager.getInstance().getProgressIndicator();
            if (!testMode) {
              downloadManager.setProgressIndicator(progressIndicator);
            }
            String libPath = downloadManager.download(urlLocation, "");
            // A null path means nothing was downloaded, so no library is added.
            if (libPath != null) {
              // This only queues the registration on the event thread, so the library may be added
              // after download has already returned.
              addLibrary(project, libPath, urlLocation);
            }
          }
        };

    boolean tryAgain;
    do {
      // Reset on each pass so the loop repeats only when the error dialog asks for another try.
      tryAgain = false;
      // The branch runs only when the process was not cancelled; a cancelled run leaves tryAgain
      // false and ends the loop.
      if (ProgressManager.getInstance().runProcessWithProgressSynchronously(runnable,
                                                                                               "Downloading Library", true, project)) {

        if (downloadManager.getLastError() != null) {
          String errMessage = "Can not download from " + urlLocation + ". ";
          if (!testMode && editor != null) {
            showStatus(project, editor, downloadManager.getLastError(), MessageType.ERROR);
            tryAgain = IOExceptionDialog.showErrorDialog("Download Error", errMessage);
          } else {
            // Used when in test mode or when there is no editor to anchor a balloon; no retry is
            // offered in that case.
            LOG.error(errMessage);
          }
        }
      }
    } while(tryAgain);

    if (downloadManager.getLastError() == null) {
      if (!testMode && editor != null) {
        showStatus(project, editor, "Successfully downloaded " + downloadManager.getActualSource(), MessageType.INFO);
      }
      return true;
    }

    return false;
  }

  /**
   * Places the balloon 20 pixels below the caret's position in the editor component and registers
   * it with the project's disposer, so it is released together with the project.
   */
  private static void showStatus(Project project, Editor editor, String title, MessageType messageType) {
    final Component component = editor.getComponent();
    final Balloon balloon = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(title, messageType.getDefaultIcon(),
                                                                                      messageType.getPopupBackground(), null).createBalloon();
    final Point point = editor.logicalPositionToXY(editor.getCaretModel().getLogicalPosition());
    point.translate(0, 20);
    final RelativePoint rPoint = new RelativePoint(component, point);
    balloon.show(rPoint, Balloon.Position.below);
    Disposer.register(project, balloon);
  }

  /**
   * Moves the work to the event thread and allows dumb mode to start in the background, because
   * changing library roots can trigger reindexing.
   */
  private static void addLibrary(final Project project, final String libPath, final String location) {
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        DumbService.allowStartingDumbModeInside(DumbModePermission.MAY_START_BACKGROUND, new Runnable() {
          @Override
          public void run() {
            doAddLibrary(project, libPath, location);
          }
        });
      }
    });
  }


  /**
   * Runs inside a write action whose token is released in finally, even if a step throws. The
   * library name comes from the location, and lookup uses only the global library table.
   */
  private static void doAddLibrary(Project project, String libPath, String location) {
    final File libFile = new File(libPath);
    assert libFile.exists() : "Library file does not exist at " + libPath;

    // Refreshes the VFS so that the findFileByIoFile calls below can see the newly written file.
    LocalFileSystem.getInstance().refreshAndFindFileByIoFile(libFile);

    AccessToken token = WriteAction.start();
    try {
      final String libName = JSLibraryUtil.getLibName(location);

      ScriptingLibraryManager libraryManager = JSLibraryManager.getInstance(project);

      LibraryTable libTable = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.GLOBAL);
      Library library = libTable.getLibraryByName(libName);

      if (library == null) {
        final String libUrl = JSLibraryUtil.getCanonicalUrl(libPath);
        assert libUrl != null;
        // docUrl stays null when no framework is detected or no documentation key exists, and the
        // library then gets an empty doc array.
        String docUrl = null;
        final ScriptingFrameworkDescriptor framework = JSProjectUtil.detectFramework(libUrl);
        if (framework != null) {
          final String key = JSExternalLibraryDocBundle.getBaseKey(framework.getFrameworkName(), framework.getFrameworkVersion());
          if (key != null) {
            docUrl = JSExternalLibraryDocBundle.getBaseUrl(key);
          }
        }

        VirtualFile sourceFile = VfsUtil.findFileByIoFile(libFile, true);

        if (sourceFile != null && sourceFile.exists()) {
          final ScriptingLibraryModel model = libraryManager.createLibrary(libName,
                                                                           new VirtualFile[]{sourceFile},
                                                                           VirtualFile.EMPTY_ARRAY,
                                                                           docUrl == null? ArrayUtil.EMPTY_STRING_ARRAY : new String[]{docUrl},
                                                                           ScriptingLibraryModel.LibraryLevel.GLOBAL,
                                                                           false);

          // framework may be null here when detection found nothing.
          model.setFrameworkDescriptor(framework);
          final ScriptingLibraryMappings mappings = libraryManager.getLibraryMappings();

          // The library is associated under a null key before the changes are committed.
          mappings.associate(null, libName);
          libraryManager.commitChanges();
        }
        else {
          LOG.error("Library file not found: " + libPath + ", sourceFile = " + sourceFile);
        }
      }
      else {
        // Adds the file to the existing library only if the file resolves in the VFS and the
        // library's model is global; otherwise nothing changes.
        VirtualFile sourceFile = VfsUtil.findFileByIoFile(libFile, true);

        if (sourceFile != null && sourceFile.exists()) {
          final ScriptingLibraryTable libraryTable = libraryManager.getScriptingLibraryTable();
          ScriptingLibraryModel model = libraryTable.getModel(library);
          if (model != null && model.getLibraryLevel() == ScriptingLibraryModel.LibraryLevel.GLOBAL) {
            final Set<VirtualFile> sources = model.getSourceFiles();
            // Copying into a HashSet means a file already present is not listed twice: sources
            // {a.js} plus a.js stays {a.js}.
            Set<VirtualFile> result = ContainerUtil.newHashSet(sources);
            result.add(sourceFile);
            model.setSourceFiles(VfsUtilCore.toVirtualFileArray(result));

            libraryManager.commitChanges();
          }
        }
      }
    } finally {
      token.finish();
    }
  }

}
