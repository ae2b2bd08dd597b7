/*
 * After a watcher task refreshes, the JavaScript files among its output are registered as source
 * files of a project-level JS library named "Generated files". handleRefresh filters the outputs
 * and passes them to updateGeneratedLib. If the library is absent, updateGeneratedLib creates it
 * from those files. If only some are missing, it rewrites the library with the union of old and
 * new sources and keeps its compact files and doc URLs. Both changes run inside a write action and
 * end with commitChanges.
 */
package com.intellij.lang.javascript.watcher;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.config.OutputFilesHandler;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import gnu.trove.THashSet;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSOutputFilesHandler implements OutputFilesHandler {
  /**
   * The same string is used to look the library up, create it and update it, so all three uses
   * refer to one library.
   */
  private static final String GENERATED_FILES_LIB_NAME = "Generated files";

  public void handleRefresh(DataContext dataContext, VirtualFile file, TaskOptions options,
                            List<VirtualFile> outputFiles) {
    // The data context may carry no project; in that case nothing is registered.
    Project project = CommonDataKeys.PROJECT.getData(dataContext);

    List<VirtualFile> jsFiles = ContainerUtil.filter(outputFiles, new Condition<VirtualFile>() {
      @Override
      public boolean value(VirtualFile virtualFile) {
        // Only files whose type is the JavaScript file type instance pass, so other outputs of the
        // same task are ignored.
        return virtualFile.getFileType() == JavaScriptFileType.INSTANCE;
      }
    });

    // An empty filtered list returns early, so a refresh that produced no JavaScript never creates
    // an empty library.
    if (project != null && !jsFiles.isEmpty()) {
      updateGeneratedLib(project, jsFiles);
    }
  }

  public void updateGeneratedLib(@NotNull final Project project, final List<VirtualFile> outputFiles) {
    final JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);

    final ScriptingLibraryModel libraryModel = libraryManager.getLibraryByName(GENERATED_FILES_LIB_NAME);
    // No library yet: create it with the outputs as its only source files, no compact files and no
    // doc URLs, at project level.
    if (libraryModel == null) {
      ApplicationManager.getApplication().runWriteAction(new Runnable() {
        @Override
        public void run() {
          libraryManager.createLibrary(GENERATED_FILES_LIB_NAME, VfsUtilCore.toVirtualFileArray(outputFiles),VirtualFile.EMPTY_ARRAY,
                                       ArrayUtil.EMPTY_STRING_ARRAY, ScriptingLibraryModel.LibraryLevel.PROJECT, false);
          libraryManager.commitChanges();
        }
      });
    }
    else if (!libraryModel.getSourceFiles().containsAll(outputFiles)) {
      ApplicationManager.getApplication().runWriteAction(new Runnable() {
        public void run() {
          // Reached only when at least one output is not yet a source. Copying into a set makes
          // the union drop duplicates, e.g. existing {a.js, b.js} plus outputs [b.js, c.js] gives
          // {a.js, b.js, c.js}.
          final Set<VirtualFile> sourceFiles = new THashSet<VirtualFile>(libraryModel.getSourceFiles());
          sourceFiles.addAll(outputFiles);
          final Set<VirtualFile> compactFiles = libraryModel.getCompactFiles();
          final Set<String> docUrls = libraryModel.getDocUrls();
          // The old and new names are the same, so the library keeps its name. Compact files and
          // doc URLs are passed back as read, so only the source list grows.
          libraryManager.updateLibrary(GENERATED_FILES_LIB_NAME, GENERATED_FILES_LIB_NAME,
                                       ArrayUtil
                                         .toObjectArray(sourceFiles, VirtualFile.class),
                                       ArrayUtil.toObjectArray(compactFiles, VirtualFile.class),
                                       ArrayUtil.toObjectArray(docUrls, String.class)
          );
          // As in the create branch, changes made through the manager are applied only by this
          // commit.
          libraryManager.commitChanges();
        }
      });
    }
  }
}
