/*
 * Defines the extension point through which plugins contribute predefined JavaScript library
 * models, the files to index and to resolve against, and a renaming map. Each hook returns an
 * empty result unless a registered subclass overrides it. The static helpers walk every registered
 * provider and merge their contributions into a new HashSet, so duplicates collapse according to
 * the element's equals.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public abstract class JSPredefinedLibraryProvider {
  
  /**
   * The extension point identifier under which provider implementations are registered and from
   * which getExtensionList reads them.
   */
  public static final ExtensionPointName<JSPredefinedLibraryProvider> EP_NAME = ExtensionPointName.create("JavaScript.predefinedLibraryProvider");

  
  public @NotNull ScriptingLibraryModel[] getPredefinedLibraries(@NotNull Project project) {
    // No libraries by default; subclasses override this to contribute models for the given
    // project.
    ScriptingLibraryModel[] models = ScriptingLibraryModel.EMPTY_ARRAY;
    return models;
  }

  /**
   * @return files for globals processing
   */
  public Collection<VirtualFile> getFilesForGlobalsProcessing() {
    return Collections.emptySet();
  }

  /**
   * @return files that are required to be indexed.
   */
  
  public @NotNull Set<VirtualFile> getRequiredLibraryFilesToIndex() {
    // The default is an immutable empty set.
    Set<VirtualFile> files = Collections.emptySet();
    return files;
  }

  /**
   * @return files that are preconfigured to resolve (if used)
   */
  
  public @NotNull Set<VirtualFile> getRequiredLibraryFilesForResolve(@NotNull final Project project) {
    Set<VirtualFile> files = Collections.emptySet();
    return files;
  }

  public @NotNull Map<String, String> getPredefinedLibraryRenamingMap() {
    // Left empty by default, meaning the provider declares no renamings.
    Map<String, String> map = Collections.emptyMap();
    return map;
  }

  // provided by all providers

  public static @NotNull Set<ScriptingLibraryModel> getAllPredefinedLibraries(@NotNull Project project) {
    Set<ScriptingLibraryModel> allLibraries = new HashSet<>();
    for (JSPredefinedLibraryProvider libraryProvider : EP_NAME.getExtensionList()) {
      // A model contributed by several providers is kept once in the merged set.
      allLibraries.addAll(Arrays.asList(libraryProvider.getPredefinedLibraries(project)));
    }
    return allLibraries;
  }

  public static @NotNull Set<VirtualFile> getAllRequiredLibraryFilesToIndex() {
    Set<VirtualFile> libFiles = new HashSet<>();
    for (JSPredefinedLibraryProvider libraryProvider : EP_NAME.getExtensionList()) {
      Set<VirtualFile> files = libraryProvider.getRequiredLibraryFilesToIndex();
      // Only valid files are kept; the supplier hands back the shared libFiles set, so each
      // provider's files are added to it instead of to a fresh collection.
      files.stream().filter(VirtualFile::isValid).collect(Collectors.toCollection(() -> libFiles));
    }
    return libFiles;
  }

  static @NotNull Set<VirtualFile> getAllRequiredLibraryFilesForResolve(@NotNull Project project) {
    Set<VirtualFile> libFiles = new HashSet<>();
    for (JSPredefinedLibraryProvider libraryProvider : EP_NAME.getExtensionList()) {
      // Files are merged without any validity filter here.
      libFiles.addAll(libraryProvider.getRequiredLibraryFilesForResolve(project));
    }
    return libFiles;
  }
}
