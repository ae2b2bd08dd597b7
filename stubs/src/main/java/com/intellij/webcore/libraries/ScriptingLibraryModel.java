// Stand-in for the host: a scripting (e.g. JavaScript) library: its name and files.
package com.intellij.webcore.libraries;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ScriptingLibraryModel {
  public static final ScriptingLibraryModel[] EMPTY_ARRAY = new ScriptingLibraryModel[0];

  /** Where a library is kept: for all projects, for one project, or predefined by the IDE. */
  public enum LibraryLevel { GLOBAL, PROJECT, PREDEFINED }

  private final String myName;
  private Set<VirtualFile> mySourceFiles;
  private @org.jetbrains.annotations.Nullable Set<com.intellij.openapi.module.Module> myAssociatedModules;

  public ScriptingLibraryModel(@NotNull String name, @NotNull Set<VirtualFile> sourceFiles) {
    myName = name;
    mySourceFiles = sourceFiles;
  }

  /** The libraries as an array. */
  public static ScriptingLibraryModel @NotNull [] toArray(@NotNull Collection<? extends ScriptingLibraryModel> libraries) {
    return libraries.toArray(EMPTY_ARRAY);
  }

  /** Adds the library's files that declare globals: none kept here. */
  public void collectFilesWithGlobalDefinitions(@NotNull Collection<VirtualFile> result) {
  }

  /** Whether the library's sources are indexed even where no file maps to it: not here. */
  public boolean shouldIndexSourcesWithoutMappings() {
    return false;
  }

  /** Adds the library's files that matter for resolving: its source files. */
  public void addSignificantFiles(@NotNull Collection<VirtualFile> result) {
    result.addAll(getSourceFiles());
  }

  private @org.jetbrains.annotations.Nullable com.intellij.webcore.ScriptingFrameworkDescriptor myFrameworkDescriptor;

  /** The framework the library was made for, as set; null: none. */
  public @org.jetbrains.annotations.Nullable com.intellij.webcore.ScriptingFrameworkDescriptor getFrameworkDescriptor() {
    return myFrameworkDescriptor;
  }

  public void setFrameworkDescriptor(@org.jetbrains.annotations.Nullable com.intellij.webcore.ScriptingFrameworkDescriptor descriptor) {
    myFrameworkDescriptor = descriptor;
  }

  /** Where the library is kept: the level is not kept here, so predefined or else the project's. */
  public @NotNull LibraryLevel getLibraryLevel() {
    return isPredefined() ? LibraryLevel.PREDEFINED : LibraryLevel.PROJECT;
  }

  /** Whether the IDE predefines the library: the level is not kept here. */
  public boolean isPredefined() {
    return false;
  }

  /** The files the library is associated with by default: none here. */
  public @NotNull List<VirtualFile> getDefaultMappings() {
    return List.of();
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

  public void setSourceFiles(VirtualFile @NotNull [] sourceFiles) {
    mySourceFiles = new java.util.LinkedHashSet<>(java.util.Arrays.asList(sourceFiles));
  }

  /** The modules the library is attached to; null: not set. */
  public @org.jetbrains.annotations.Nullable Set<com.intellij.openapi.module.Module> getAssociatedModules() {
    return myAssociatedModules;
  }

  public void setAssociatedModules(@org.jetbrains.annotations.Nullable Set<com.intellij.openapi.module.Module> modules) {
    myAssociatedModules = modules;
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
