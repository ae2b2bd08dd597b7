package com.intellij.lang.javascript.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;

/**
 * The project's JavaScript libraries and the compact (minified) marks set on files. A project
 * with no library table set up has no library file and no marked file.
 */
public class JSLibraryManager extends com.intellij.webcore.libraries.ScriptingLibraryManager {
  /** Tells the project's subscribers that its JavaScript libraries changed. */
  public static final com.intellij.util.messages.Topic<JSLibraryManagerChangeListener> TOPIC =
    new com.intellij.util.messages.Topic<>("JavaScript libraries changed", JSLibraryManagerChangeListener.class);

  public interface JSLibraryManagerChangeListener {
    void onChange();
  }

  private final Project myProject;

  public JSLibraryManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull JSLibraryManager getInstance(@NotNull Project project) {
    return project.getService(JSLibraryManager.class);
  }

  /** Whether the file is marked compact (YES), marked not compact (NO), or not marked (UNSURE). */
  public @NotNull ThreeState getFileState(@NotNull VirtualFile file) {
    return ThreeState.UNSURE;
  }

  /** Whether the file belongs to one of the project's JavaScript libraries. */
  public boolean isLibraryFile(@NotNull VirtualFile file) {
    return false;
  }

  /** Applies pending library changes and has the roots scanned again as the info says; the reason goes to the log. */
  public void commitChangesWithReason(@NotNull com.intellij.openapi.project.RootsChangeRescanningInfo rescanningInfo, @NotNull String reason) {
  }

  /** The libraries made through this manager, by name (no library table is set up besides them). */
  private final java.util.Map<String, com.intellij.webcore.libraries.ScriptingLibraryModel> myLibraries = new java.util.concurrent.ConcurrentHashMap<>();

  /** The project's library of that name: one made through this manager, else none. */
  public @org.jetbrains.annotations.Nullable com.intellij.webcore.libraries.ScriptingLibraryModel getLibraryByName(@NotNull String name) {
    return myLibraries.get(name);
  }

  /** Whether the library of that name is a predefined one. */
  public boolean isPredefinedLibrary(@NotNull String name) {
    com.intellij.webcore.libraries.ScriptingLibraryModel library = getLibraryByName(name);
    return library != null && library.isPredefined();
  }

  /** Makes a library of these source files (compact files and documentation URLs are not kept here). */
  public @NotNull com.intellij.webcore.libraries.ScriptingLibraryModel createLibrary(@NotNull String name, VirtualFile @NotNull [] sourceFiles,
                                                                                    VirtualFile @NotNull [] compactFiles, String @NotNull [] docUrls,
                                                                                    @NotNull com.intellij.webcore.libraries.ScriptingLibraryModel.LibraryLevel level,
                                                                                    boolean isFrameworkLibrary) {
    com.intellij.webcore.libraries.ScriptingLibraryModel library =
      new com.intellij.webcore.libraries.ScriptingLibraryModel(name, new java.util.LinkedHashSet<>(java.util.Arrays.asList(sourceFiles)));
    myLibraries.put(name, library);
    return library;
  }

  /** Replaces the library of the old name by one of the new name with these files. */
  public void updateLibrary(@NotNull String oldName, @NotNull String newName, VirtualFile @NotNull [] sourceFiles,
                            VirtualFile @NotNull [] compactFiles, String @NotNull [] docUrls) {
    myLibraries.remove(oldName);
    myLibraries.put(newName, new com.intellij.webcore.libraries.ScriptingLibraryModel(newName, new java.util.LinkedHashSet<>(java.util.Arrays.asList(sourceFiles))));
  }

  /** Every library made through this manager. */
  public @NotNull java.util.List<com.intellij.webcore.libraries.ScriptingLibraryModel> getAllLibraries() {
    return new java.util.ArrayList<>(myLibraries.values());
  }

  /** Drops the library (the change applies at once). */
  public void removeLibrary(@NotNull com.intellij.webcore.libraries.ScriptingLibraryModel library) {
    myLibraries.remove(library.getName(), library);
  }

  /** Applies pending library changes (they apply at once here). */
  public void commitChanges() {
  }

  /** Applies pending library changes; the flag tells whether roots must be scanned again (changes apply at once here). */
  public void commitChanges(boolean rescanRoots) {
  }

  /** Has pending library changes applied later (they apply at once here). */
  public void scheduleCommitChanges() {
  }

  /** The library table of that level; no library table is set up, so an empty one. */
  public @NotNull com.intellij.openapi.roots.libraries.LibraryTable getLibraryTable(@NotNull com.intellij.webcore.libraries.ScriptingLibraryModel.LibraryLevel level) {
    return com.intellij.openapi.roots.libraries.LibraryTablesRegistrar.getInstance().getLibraryTable();
  }

  /** Which libraries are associated with the project's files. */
  public @NotNull com.intellij.webcore.libraries.ScriptingLibraryMappings getLibraryMappings() {
    return JSLibraryMappings.getInstance(myProject);
  }
}
