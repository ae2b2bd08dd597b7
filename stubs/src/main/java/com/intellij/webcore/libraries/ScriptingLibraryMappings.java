// Stand-in for the host: which scripting libraries are associated with a project's files (a null file stands for the whole project).
package com.intellij.webcore.libraries;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class ScriptingLibraryMappings {
  private final @Nullable Project myProject;
  /** Library names by file; the null key is the project. */
  private final Map<VirtualFile, Set<String>> myMappings = new LinkedHashMap<>();

  public ScriptingLibraryMappings() {
    this(null);
  }

  public ScriptingLibraryMappings(@Nullable Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  /** The manager whose libraries these mappings name: none here. */
  protected @Nullable ScriptingLibraryManager getLibraryManager() {
    return null;
  }

  /** Called once the mappings are made: nothing to set up here. */
  public void initializeComponent() {
  }

  /** Reads the stored mappings: none are stored here. */
  public void loadState(@NotNull Element state) {
  }

  /** The element the mappings are stored in: nothing is stored here. */
  public @Nullable Element getState() {
    return new Element("state");
  }

  /** Brings the mappings up to date with the libraries: nothing to do here. */
  public void updateMappings() {
  }

  /** Sets the names associated with the file (null: the project); null names drop its mapping. */
  public synchronized void setMapping(@Nullable VirtualFile file, @Nullable Set<String> libraryNames) {
    if (libraryNames == null) myMappings.remove(file);
    else myMappings.put(file, new LinkedHashSet<>(libraryNames));
  }

  /** Associates the library with the file (null: the project). */
  public synchronized void associate(@Nullable VirtualFile file, @NotNull String libraryName, boolean addToExisting) {
    myMappings.computeIfAbsent(file, f -> new LinkedHashSet<>()).add(libraryName);
  }

  /** Associates the library with the file (null: the project), beside the libraries already associated. */
  public void associate(@Nullable VirtualFile file, @NotNull String libraryName) {
    associate(file, libraryName, true);
  }

  public void associate(@NotNull ScriptingLibraryModel library, @Nullable VirtualFile file, boolean addToExisting) {
    associate(file, library.getName(), addToExisting);
  }

  public synchronized void disassociate(@Nullable VirtualFile file, @NotNull String libraryName) {
    Set<String> names = myMappings.get(file);
    if (names != null && names.remove(libraryName) && names.isEmpty()) myMappings.remove(file);
  }

  /** The files the library is associated with (null: the project). */
  public synchronized @NotNull List<VirtualFile> getMappingsByLibraryName(@NotNull String libraryName) {
    List<VirtualFile> result = new ArrayList<>();
    for (Map.Entry<VirtualFile, Set<String>> entry : myMappings.entrySet()) {
      if (entry.getValue().contains(libraryName)) result.add(entry.getKey());
    }
    return result;
  }

  /** Whether these mappings include the whole project. */
  public static boolean isAssociatedWithProject(@NotNull List<VirtualFile> mappings) {
    return mappings.contains(null);
  }

  /** Whether the library of that name is associated with the whole project. */
  public boolean isAssociatedWithProject(@NotNull String libraryName) {
    return isAssociatedWithProject(getMappingsByLibraryName(libraryName));
  }

  /** Hands each library associated with the file or a folder above it to the consumer: no library is kept here. */
  public void forEachLibraryInScopeForFile(@NotNull VirtualFile file, @NotNull Consumer<ScriptingLibraryModel> consumer) {
  }

  /** The files of the libraries associated with the file, in a set the caller may change: no library files are kept here. */
  public @NotNull Set<VirtualFile> getLibraryFilesFor(@NotNull VirtualFile file) {
    return new LinkedHashSet<>();
  }

  /** The libraries associated with the file or a folder above it, as forEachLibraryInScopeForFile hands them. */
  public @NotNull Set<ScriptingLibraryModel> getAllLibrariesInScope(@NotNull VirtualFile file) {
    Set<ScriptingLibraryModel> result = new LinkedHashSet<>();
    forEachLibraryInScopeForFile(file, result::add);
    return result;
  }
}
