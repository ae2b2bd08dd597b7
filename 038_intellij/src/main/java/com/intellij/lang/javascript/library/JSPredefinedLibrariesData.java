/*
 * create builds one snapshot from JSPredefinedLibraryProvider. The constructor collects the source
 * files of every library model into one set, then joins that set with the required resolve files
 * to form a second set. All queries read these sets, and the class never changes them after
 * construction, so a newer state needs a new create call.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The predefined libraries of a project as the providers give them at one moment: their models,
 * their files, and the files the providers need for resolve.
 */
final class JSPredefinedLibrariesData {
  /**
   * The models are stored as given, without a copy.
   */
  private final Set<ScriptingLibraryModel> myLibraryModels;
  /**
   * The union of the source files of all models. A file shared by two models appears once.
   */
  private final Set<VirtualFile> myLibraryFiles = new HashSet<>();
  private final Set<VirtualFile> myRequiredLibraryFilesForResolve;
  /**
   * A separate set, so adding the required files to it leaves myLibraryFiles as it was.
   */
  private final Set<VirtualFile> myLibraryFilesForResolve;

  private JSPredefinedLibrariesData(@NotNull Set<ScriptingLibraryModel> libraryModels, @NotNull Set<VirtualFile> requiredLibraryFilesForResolve) {
    myLibraryModels = libraryModels;
    // With no models, the library files stay empty and the resolve set is just the required files.
    for (ScriptingLibraryModel model : libraryModels) {
      myLibraryFiles.addAll(model.getSourceFiles());
    }
    myRequiredLibraryFilesForResolve = requiredLibraryFilesForResolve;
    // The copy is made before addAll, which keeps required files out of myLibraryFiles.
    myLibraryFilesForResolve = new HashSet<>(myLibraryFiles);
    myLibraryFilesForResolve.addAll(requiredLibraryFilesForResolve);
  }

  @NotNull
  static JSPredefinedLibrariesData create(@NotNull Project project) {
    return new JSPredefinedLibrariesData(JSPredefinedLibraryProvider.getAllPredefinedLibraries(project),
                                         JSPredefinedLibraryProvider.getAllRequiredLibraryFilesForResolve(project));
  }

  @NotNull
  Set<ScriptingLibraryModel> getLibraryModels() {
    return myLibraryModels;
  }

  /**
   * The files of all predefined libraries.
   */
  @NotNull
  Set<VirtualFile> getLibraryFiles() {
    return myLibraryFiles;
  }

  /**
   * Only the library source files count here. A file that is only required for resolve is not
   * predefined.
   */
  boolean isPredefinedFile(@NotNull VirtualFile file) {
    return myLibraryFiles.contains(file);
  }

  @NotNull
  Set<VirtualFile> getRequiredLibraryFilesForResolve() {
    return myRequiredLibraryFilesForResolve;
  }

  /**
   * The library files together with the files required for resolve.
   */
  @NotNull
  Set<VirtualFile> getLibraryFilesForResolve() {
    return myLibraryFilesForResolve;
  }

  /**
   * Scans the files linearly by plain name. HashSet order is unspecified, so when two files share
   * a name, either one may be returned.
   */
  @Nullable
  VirtualFile findPredefinedFileByName(String name) {
    for (VirtualFile file : myLibraryFiles) {
      if (file.getName().equals(name)) return file;
    }
    return null;
  }
}
