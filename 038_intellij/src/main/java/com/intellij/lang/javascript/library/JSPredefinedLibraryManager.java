/*
 * Serves as the per-project service that lazily builds one JSPredefinedLibrariesData from the
 * project and answers every library query by delegating to it. The data is created on the first
 * query and reused until invalidatePredefinedLibrariesCache drops it, after which the next query
 * builds it again. getPredefinedLibraryFilesForResolve adds a validity check that triggers this
 * rebuild by itself.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicClearableLazyValue;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSPredefinedLibraryManager {
  /**
   * Fetches the instance registered as a project service, so every caller for the same project
   * shares one cache.
   */
  public static @NotNull JSPredefinedLibraryManager getPredefinedLibraryManager(@NotNull Project project) {
    JSPredefinedLibraryManager service = ServiceManager.getService(project, JSPredefinedLibraryManager.class);
    return service;
  }
  /**
   * Computed on the first getValue call; drop discards it so the following getValue calls the
   * supplier again.
   */
  private final AtomicClearableLazyValue<JSPredefinedLibrariesData> myData;

  
  public JSPredefinedLibraryManager(@NotNull final Project project) {
    myData = AtomicClearableLazyValue.create(() -> JSPredefinedLibrariesData.create(project));
  }

  
  public void invalidatePredefinedLibrariesCache() {
    // Nothing is rebuilt here; the new data is created by whichever query runs next.
    myData.drop();
  }

  public @NotNull Set<VirtualFile> getLibraryFiles() {
    Set<VirtualFile> libraryFiles = myData.getValue().getLibraryFiles();
    return libraryFiles;
  }

  public boolean isPredefinedFile(@Nullable VirtualFile file) {
    // A null file answers false without forcing the data to be built.
    if (file == null) return false;

    return myData.getValue().isPredefinedFile(file);
  }

  public @NotNull Set<VirtualFile> getRequiredLibraryFilesForResolve() {
    Set<VirtualFile> requiredLibraryFilesForResolve = myData.getValue().getRequiredLibraryFilesForResolve();
    return requiredLibraryFilesForResolve;
  }

  public @NotNull Set<ScriptingLibraryModel> getLibraryModels() {
    Set<ScriptingLibraryModel> libraryModels = myData.getValue().getLibraryModels();
    return libraryModels;
  }

  public @NotNull Set<VirtualFile> getLibraryFilesForResolve() {
    Set<VirtualFile> libraryFilesForResolve = myData.getValue().getLibraryFilesForResolve();
    return libraryFilesForResolve;
  }

  public @Nullable VirtualFile findPredefinedFileByName(String name) {
    return myData.getValue().findPredefinedFileByName(name);
  }

  /**
   * If any cached file has become invalid, the data is dropped and rebuilt once; the second result
   * is returned as is, even if it still holds invalid files, so this never loops.
   */
  public @NotNull Set<VirtualFile> getPredefinedLibraryFilesForResolve() {
    Set<VirtualFile> files = getLibraryFilesForResolve();
    if (VfsUtilCore.hasInvalidFiles(files)) {
      invalidatePredefinedLibrariesCache();
      files = getLibraryFilesForResolve();
    }
    return files;
  }
}
