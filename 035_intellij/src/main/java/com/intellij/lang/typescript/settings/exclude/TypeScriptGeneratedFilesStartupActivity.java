/*
 * Finds the JavaScript, source-map and declaration files that sit beside each TypeScript file in
 * the project and hands them to the project's TypeScriptExcludeManager as generated files. The
 * scan runs once per unprocessed project, as a background startup step. It uses a non-blocking
 * read action that waits for smart mode and walks the file-type index for .ts and .tsx files. It
 * then stores the collected list on the UI thread, bumps the manager's version and, only when
 * something was found, submits a project update.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.JSDisposable;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.TypeScriptJSXFileType;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.intellij.util.concurrency.NonUrgentExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.CancellablePromise;

public class TypeScriptGeneratedFilesStartupActivity implements StartupActivity.Background {

  /**
   * Suffixes probed after a TypeScript base name, in this order: for base "foo" the candidates are
   * foo.js.map, foo.d.ts.map, foo.js, foo.jsx and foo.d.ts, and hits are appended in that order.
   */
  public static final String[] JS_AND_DTS_EXTENSIONS = {".js.map", ".d.ts.map", ".js", ".jsx", ".d.ts"};

  @Override
  public final void runActivity(@NotNull Project project) {
    // The promise is dropped here; runActivityImpl returns it so other callers can wait for the
    // scan.
    runActivityImpl(project);
  }

  @Nullable
  public final CancellablePromise<?> runActivityImpl(@NotNull Project project) {
    TypeScriptExcludeManager generatedFilesManager = TypeScriptExcludeManager.getInstance(project);

    // When the manager reports the project as already processed, no scan runs and null is
    // returned, so callers of runActivityImpl must handle null.
    if (!generatedFilesManager.isProjectProcessed()) {
      return addPlainJavaScriptAndDeclarationFilesToExclude(project, generatedFilesManager);
    }
    return null;
  }

  public static void updateProject(@NotNull Project project, TypeScriptExcludeManager generatedFilesManager) {
    // The update is submitted as a transaction whose parent disposable is the project's
    // JSDisposable, tying it to that object's lifetime.
    TransactionGuard.submitTransaction(JSDisposable.getInstance(project), generatedFilesManager::updateProject);
  }

  public static CancellablePromise<?> addPlainJavaScriptAndDeclarationFilesToExclude(@NotNull Project project,
                                                                                     TypeScriptExcludeManager generatedFilesManager) {
    ThrowableComputable<List<VirtualFile>, RuntimeException> action = () -> {
      // With the setting off, the empty list still reaches processFiles, which stores it and
      // updates the version but skips the project update.
      if (!generatedFilesManager.isExcludeGeneratedFiles()) {
        return Collections.emptyList();
      }

      ApplicationManager.getApplication().assertReadAccessAllowed();
      ArrayList<VirtualFile> toExcludeFiles = new ArrayList<>();

      // One processor and one list serve both index passes, so .ts and .tsx results accumulate
      // together and are not de-duplicated: foo.ts and foo.tsx in one folder add foo.js twice.
      Processor<VirtualFile> processor = file -> addFileToExclude(toExcludeFiles, file);
      FileTypeIndex.processFiles(
        TypeScriptFileType.INSTANCE,
        processor,
        GlobalSearchScope.projectScope(project)
      );

      FileTypeIndex.processFiles(
        TypeScriptJSXFileType.INSTANCE,
        processor,
        GlobalSearchScope.projectScope(project)
      );

      return toExcludeFiles;
    };

    // The index can only be queried in smart mode; the read action runs on the non-urgent pool,
    // and the result is applied on the UI thread.
    return ReadAction
      .nonBlocking(action::compute)
      .inSmartMode(project)
      .finishOnUiThread(ModalityState.defaultModalityState(), el -> processFiles(project, generatedFilesManager, el))
      .submit(NonUrgentExecutor.getInstance());
  }

  private static void processFiles(@NotNull Project project,
                                   @NotNull TypeScriptExcludeManager generatedFilesManager,
                                   @NotNull List<VirtualFile> toExcludeFiles) {
    // These two calls run even for an empty list, so a later scan that finds nothing replaces
    // earlier results.
    generatedFilesManager.setFiles(toExcludeFiles);
    generatedFilesManager.updateVersion();
    if (!toExcludeFiles.isEmpty()) {
      Logger.getInstance(TypeScriptGeneratedFilesStartupActivity.class)
        .info("Exclude " + toExcludeFiles.size() + " generated js files");
      updateProject(project, generatedFilesManager);
    }
  }

  private static boolean addFileToExclude(ArrayList<VirtualFile> toExcludeFiles, VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Checking cancellation per file lets the non-blocking read action be stopped partway through
    // a large index.
    ProgressManager.checkCanceled();
    String fileName = file.getName();
    String extension = JSFileReference.findExtension(fileName, TypeScriptUtil.TYPESCRIPT_EXTENSIONS);
    // Names without a recognised TypeScript extension and declaration files such as "types.d.ts"
    // add nothing; returning true keeps the index scan going.
    if (StringUtil.isEmpty(extension) || ".d.ts".equals(extension)) {
      return true;
    }
    VirtualFile directory = file.getParent();
    // For "app.ts" the base is "app", so app.js, app.js.map and the other suffixes are looked up
    // in the same directory.
    CharSequence tsFileNameWithoutExtension = TypeScriptUtil.getNameWithoutExtension(fileName, extension);
    if (!StringUtil.isEmpty(tsFileNameWithoutExtension)) {
      for (String dtsExtension : JS_AND_DTS_EXTENSIONS) {
        VirtualFile candidate = directory.findChild(tsFileNameWithoutExtension + dtsExtension);
        if (candidate != null) {
          toExcludeFiles.add(candidate);
        }
      }
    }
    return true;
  }
}
