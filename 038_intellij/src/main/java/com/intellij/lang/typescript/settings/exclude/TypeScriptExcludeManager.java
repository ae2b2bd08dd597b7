/*
 * Keeps a per-project record, stored in the workspace file, of files excluded as TypeScript
 * output, along with extra roots, included JS source packages, a version number and two exclusion
 * flags. Files are stored as path strings made by mapToString and turned back into VirtualFiles by
 * getVirtualFilesFor. The lookup methods drop paths that no longer resolve and write the shorter
 * list back. All state lives in one State object, which loadState can replace, and the
 * list-changing methods assign a new list instead of editing the old one. updateProject asks the
 * platform for a roots change so that code reading these settings runs again.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "TypeScriptGeneratedFilesManager", storages = @Storage("$WORKSPACE_FILE$"))
public final class TypeScriptExcludeManager implements PersistentStateComponent<TypeScriptExcludeManager.State> {
  
  private static final int VERSION = 1;
  /**
   * Marks stored paths that belong to the in-memory TempFileSystem in unit test mode, so
   * getVirtualFilesFor knows which file system to resolve them in.
   */
  private static final String TEMP_FILE_PREFIX = "temp:";
  
  private final Project myProject;
  
  /**
   * loadState replaces this whole object; volatile so threads reading it see the new one.
   */
  private volatile State myState = new State();
  
  public TypeScriptExcludeManager(Project project) {
    myProject = project;
  }
  
  @NotNull
  public static TypeScriptExcludeManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, TypeScriptExcludeManager.class);
  }
  
  public boolean isExcludeDeclarationFiles() {
    return myState.excludeDeclarationFiles;
  }
  
  public void setExcludeDeclarationFiles(boolean excludeDefinitionFiles) {
    this.myState.excludeDeclarationFiles = excludeDefinitionFiles;
  }
  
  public boolean isExcludeGeneratedFiles() {
    return myState.excludeGeneratedFiles;
  }
  
  @NotNull
  public synchronized Collection<VirtualFile> getExcludedPlainFiles() {
    // Example: three stored paths with one deleted on disk resolve to two files, so the sizes
    // differ and the stored list is rewritten to those two; duplicate paths collapse in the set
    // and also trigger the rewrite.
    Collection<String> files = getExcludedPaths();
    if (files.isEmpty()) return ContainerUtil.emptyList();
    
    final Set<VirtualFile> filteredFiles = getVirtualFilesFor(files);
    
    if (filteredFiles.size() != files.size()) {
      updateExcludedFiles(filteredFiles);
    }
    
    return filteredFiles;
  }
  
  @NotNull
  public Collection<VirtualFile> getAdditionalRoots() {
    Collection<String> additionalRoots = myState.additionalRoots;
    
    if (additionalRoots.isEmpty()) return ContainerUtil.emptyList();
    
    // Same pruning as getExcludedPlainFiles, applied to the additional roots.
    final Set<VirtualFile> filteredFiles = getVirtualFilesFor(additionalRoots);
    
    if (filteredFiles.size() != additionalRoots.size()) {
      updateAdditionalRoots(filteredFiles);
    }
    
    return filteredFiles;
  }
  
  @NotNull
  public Collection<String> getExcludedPaths() {
    return myState.exactExcludedFiles;
  }
  
  public synchronized void updateAdditionalRoots(@NotNull Collection<VirtualFile> files) {
    myState.additionalRoots = mapToStrings(files);
  }
  
  private synchronized void updateExcludedFiles(@NotNull Collection<VirtualFile> files) {
    myState.exactExcludedFiles = mapToStrings(files);
  }
  
  public int getVersion() {
    return myState.version;
  }
  
  @Nullable
  @Override
  public State getState() {
    return myState;
  }
  
  /**
   * The default State has version 0, so a project reads as unprocessed until updateVersion stores
   * VERSION.
   */
  public boolean isProjectProcessed() {
    return myState.version == VERSION;
  }
  
  public void updateVersion() {
    myState.version = VERSION;
  }
  
  /** True when there were files to add. */
  public synchronized boolean addFiles(@NotNull Collection<VirtualFile> files) {
    // Copies first, because the default list from ContainerUtil.emptyList can't be added to;
    // anyone holding the old list keeps seeing it unchanged. Paths already present are not
    // checked, so adding a file twice stores it twice.
    ArrayList<String> newList = new ArrayList<>(getExcludedPaths());
    newList.addAll(mapToStrings(files));
    myState.exactExcludedFiles = newList;
    return !files.isEmpty();
  }

  /** Takes the paths (as mapToString gives them) off the excluded ones; true when any was excluded. */
  public synchronized boolean removeFiles(@NotNull Collection<String> paths) {
    ArrayList<String> newList = new ArrayList<>(getExcludedPaths());
    // removeAll drops every copy of each matching path, and the field is replaced only when
    // something changed.
    boolean removed = newList.removeAll(paths);
    if (removed) {
      myState.exactExcludedFiles = newList;
    }
    return removed;
  }
  
  @NotNull
  private static Set<VirtualFile> getVirtualFilesFor(@NotNull Collection<String> files) {
    final LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
    
    // The temp file system is used only in unit test mode; outside it, a temp-prefixed string goes
    // to the local file system as written.
    TempFileSystem tempFileSystem = ApplicationManager.getApplication().isUnitTestMode() ? TempFileSystem.getInstance() : null;
    // nonNull drops paths that resolve to nothing, and collecting to a set merges duplicates,
    // which is what lets callers detect stale entries by comparing sizes.
    return StreamEx.of(files)
                   .map(file -> tempFileSystem != null && file.startsWith(TEMP_FILE_PREFIX)
                                ? tempFileSystem.findFileByPath(file.substring(TEMP_FILE_PREFIX.length()))
                                : localFileSystem.findFileByPath(file)
                   )
                   .nonNull().toSet();
  }
  
  /** The form in which a file is stored in the excluded paths. */
  @NotNull
  public static String mapToString(@NotNull VirtualFile file) {
    // In unit test mode a TempFileSystem file with path /src/a.ts is stored as temp:/src/a.ts;
    // every other file is stored as its plain path.
    return ApplicationManager.getApplication().isUnitTestMode() && file.getFileSystem() instanceof TempFileSystem
           ? TEMP_FILE_PREFIX + file.getPath()
           : file.getPath();
  }

  @NotNull
  private static List<String> mapToStrings(@NotNull final Collection<VirtualFile> files) {
    return ContainerUtil.mapNotNull(files, TypeScriptExcludeManager::mapToString);
  }
  
  public synchronized void setFiles(Collection<VirtualFile> files) {
    myState.exactExcludedFiles = mapToStrings(files);
  }
  
  @Override
  public void loadState(@NotNull State state) {
    myState = state;
  }
  
  @NotNull
  public Set<String> getIncludedJSSourcePackages() {
    return myState.includedJSSourcePackages;
  }
  
  public void setIncludedJSSourcePackages(@NotNull Set<String> includedJSSourcePackages) {
    myState.includedJSSourcePackages = includedJSSourcePackages;
  }
  
  public void updateProject() {
    // Asserts the event dispatch thread before taking the write action. The roots change is
    // skipped for a disposed or closed project.
    ApplicationManager.getApplication().assertIsDispatchThread(); 
    if (!myProject.isDisposed() && myProject.isOpen()) {
      // The roots change carries no change of its own; it only makes the platform recompute roots
      // from the current settings.
      WriteAction.run(() -> ProjectRootManagerEx.getInstanceEx(myProject).makeRootsChange(EmptyRunnable.getInstance(), false, true));
    }
  }
  
  /**
   * Saved form of the settings; its public fields are what gets serialized. The defaults are
   * version 0, both exclusions on, and empty collections that can't be modified.
   */
  public static class State {
    public int version = 0;
    public boolean excludeDeclarationFiles = true;
    public boolean excludeGeneratedFiles = true;
    @NotNull public Collection<String> exactExcludedFiles = ContainerUtil.emptyList();
    public Collection<String> additionalRoots = ContainerUtil.emptyList();
    public Set<String> includedJSSourcePackages = Collections.emptySet();
  }
}
