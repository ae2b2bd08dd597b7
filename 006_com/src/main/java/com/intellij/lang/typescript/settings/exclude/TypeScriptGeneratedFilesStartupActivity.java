/*
 * Runs in the background on project open to record which compiled files sit beside TypeScript
 * sources. It collects every .ts/.tsx file from FileTypeIndex in a non-blocking read action after
 * indexing, gathers existing same-named output files, stores them in TypeScriptExcludeManager on
 * the UI thread and triggers a project update. The extension list and updateProject are shared
 * with the file listener.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.javascript.JSFileReference;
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
import com.intellij.util.concurrency.NonUrgentExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.CancellablePromise;

public class TypeScriptGeneratedFilesStartupActivity implements StartupActivity.Background {

  /**
   * Suffixes of compiled output that are looked for beside a TypeScript source with the same base
   * name.
   */
  public static final String[] JS_AND_DTS_EXTENSIONS = {
    ".js.map",
    ".d.ts.map",
    ".js",
    ".jsx",
    ".d.ts"
  };

  @Override
  public final void runActivity(@NotNull Project project) {
    runActivityImpl(project);
  }

  public final @Nullable CancellablePromise<?> runActivityImpl(@NotNull Project project) {
    final TypeScriptExcludeManager generatedFilesManager = TypeScriptExcludeManager.getInstance(project);
    // The scan runs only while the manager has not marked the project as processed; otherwise null
    // is returned instead of a promise.
    if (!generatedFilesManager.isProjectProcessed()) {
      return TypeScriptGeneratedFilesStartupActivity.addPlainJavaScriptAndDeclarationFilesToExclude(project, generatedFilesManager);
    }
    return null;
  }

  public static void updateProject(@NotNull Project project, TypeScriptExcludeManager generatedFilesManager) {
    // The manager's update is submitted through TransactionGuard rather than being run in the
    // caller's context.
    TransactionGuard.submitTransaction(project, generatedFilesManager::updateProject);
  }

  public static CancellablePromise<?> addPlainJavaScriptAndDeclarationFilesToExclude(@NotNull Project project,
                                                                                     TypeScriptExcludeManager generatedFilesManager) {
    ThrowableComputable<List<VirtualFile>, RuntimeException> action = () -> {
      // With exclusion disabled the empty list still reaches processFiles, which then stores an
      // empty file set.
      if (!generatedFilesManager.isExcludeGeneratedFiles()) {
        return Collections.emptyList();
      }

      ApplicationManager.getApplication().assertReadAccessAllowed();

      ArrayList<VirtualFile> toExcludeFiles = new ArrayList<>();
      FileTypeIndex.processFiles(TypeScriptFileType.INSTANCE, file -> addFileToExclude(toExcludeFiles, file),
                                 GlobalSearchScope.projectScope(project));
      FileTypeIndex.processFiles(TypeScriptJSXFileType.INSTANCE, file -> addFileToExclude(toExcludeFiles, file),
                                 GlobalSearchScope.projectScope(project));

      return toExcludeFiles;
    };

    // inSmartMode waits for indexing, because FileTypeIndex is unusable while it runs; the read
    // runs on NonUrgentExecutor and the result is applied on the UI thread.
    return ReadAction.nonBlocking(action::compute).inSmartMode(project)
      .finishOnUiThread(ModalityState.defaultModalityState(), el -> processFiles(project, generatedFilesManager, el))
      .submit(NonUrgentExecutor.getInstance());
  }

  private static void processFiles(@NotNull Project project,
                                   @NotNull TypeScriptExcludeManager generatedFilesManager,
                                   @NotNull List<VirtualFile> toExcludeFiles) {
    // The stored list is replaced and the version bumped even when empty, but the project is
    // refreshed only when something was excluded.
    generatedFilesManager.setFiles(toExcludeFiles);
    generatedFilesManager.updateVersion();
    if (!toExcludeFiles.isEmpty()) {
      Logger.getInstance(TypeScriptGeneratedFilesStartupActivity.class).info("Exclude " + toExcludeFiles.size() + " generated js files");
      updateProject(project, generatedFilesManager);
    }
  }

  /**
   * Always returns true so the index keeps feeding files; the list is filled as a side effect.
   */
  private static boolean addFileToExclude(ArrayList<VirtualFile> toExcludeFiles, VirtualFile file) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Lets a cancelled or restarted non-blocking read action stop mid-scan.
    ProgressManager.checkCanceled();

    CharSequence fileName = file.getNameSequence();
    String extension = JSFileReference.findExtension(fileName, TypeScriptUtil.TYPESCRIPT_EXTENSIONS);
    // Declaration files and names without a TypeScript extension are not treated as sources, so
    // nothing is excluded for them.
    if (StringUtil.isEmpty(extension) || ".d.ts".equals(extension)) return true;

    VirtualFile directory = file.getParent();
    CharSequence tsFileNameWithoutExtension = TypeScriptUtil.getNameWithoutExtension(fileName, extension);


    // A file named only by its extension, such as ".ts", has an empty base name and is skipped;
    // for "main.tsx" with main.js and main.js.map beside it, both are added.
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
