// Stand-in for the host: a scripting (e.g. JavaScript) library: its name and files.
package com.intellij.webcore.libraries;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public class ScriptingLibraryModel {
  public static final ScriptingLibraryModel[] EMPTY_ARRAY = new ScriptingLibraryModel[0];

  /** Where a library is kept: for all projects, for one project, or predefined by the IDE. */
  public enum LibraryLevel { GLOBAL, PROJECT, PREDEFINED }

  private final String myName;
  private final Set<VirtualFile> mySourceFiles;

  public ScriptingLibraryModel(@NotNull String name, @NotNull Set<VirtualFile> sourceFiles) {
    myName = name;
    mySourceFiles = sourceFiles;
  }

  /** A library the IDE predefines, made of these files. */
  public static @NotNull ScriptingLibraryModel createPredefinedLibrary(@NotNull String name, VirtualFile @NotNull [] sourceFiles, boolean isCompact) {
    return new ScriptingLibraryModel(name, Set.of(sourceFiles));
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull Set<VirtualFile> getSourceFiles() {
    return mySourceFiles;
  }

  /** The library's compact (minified) files: none kept here. */
  public @NotNull Set<VirtualFile> getCompactFiles() {
    return Set.of();
  }

  /** The library's documentation URLs: none kept here. */
  public @NotNull Set<String> getDocUrls() {
    return Set.of();
  }
}
