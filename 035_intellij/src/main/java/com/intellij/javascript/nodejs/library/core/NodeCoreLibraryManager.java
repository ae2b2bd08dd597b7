package com.intellij.javascript.nodejs.library.core;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Node.js core library of a project: the sources of the core modules (fs, path, ...) of the project's Node.js
 * version, and the files the library applies to. This build holds no core module sources (the classes that download
 * and map them are not built), so no core library is configured and every query about its files answers "none"; the
 * core module names come from the list shipped with the plugin.
 */
public class NodeCoreLibraryManager {
  /** The name the core library is associated with files under. */
  private static final String NODE_CORE_LIBRARY_NAME = "Node.js Core";

  private final Project myProject;
  /** The core module sources last read by the configurator; null while none are configured. */
  private volatile NodeCoreSourcesSnapshot mySnapshot;

  public NodeCoreLibraryManager(@NotNull Project project) {
    myProject = project;
  }

  /**
   * Whether the library is made of the downloaded @types/node typings rather than the global stubs; the configurator
   * downloads the typings together with the core sources, and a missing typings folder falls back to the stubs.
   */
  public static boolean shouldUseNodeTypings() {
    return true;
  }

  @Nullable
  NodeCoreSourcesSnapshot getSnapshot() {
    return mySnapshot;
  }

  void setSnapshot(@Nullable NodeCoreSourcesSnapshot snapshot) {
    mySnapshot = snapshot;
  }

  /** Whether the core library is associated with any file of the project, or with the project itself. */
  public boolean hasAssociatedRoots() {
    return !com.intellij.lang.javascript.library.JSLibraryMappings.getInstance(myProject).getMappingsByLibraryName(NODE_CORE_LIBRARY_NAME).isEmpty();
  }
  @NotNull
  public static NodeCoreLibraryManager getInstance(@NotNull Project project) {
    return project.getService(NodeCoreLibraryManager.class);
  }

  /** Whether the name is one of a core module (e.g. "fs"), by the list of names shipped with the plugin. */
  public static boolean isCoreModuleName(@NotNull String moduleName) {
    return com.intellij.javascript.nodejs.library.NodeJsCoreLibraryUtil.isCoreModuleName(moduleName);
  }

  public boolean isCoreLibraryConfigured() {
    return false;
  }

  public boolean isCoreModuleLibraryFile(@NotNull VirtualFile virtualFile) {
    return false;
  }

  @NotNull
  public Collection<String> listCoreModuleNames() {
    return Collections.emptyList();
  }

  @Nullable
  public VirtualFile findCoreModuleFileByName(@NotNull String moduleName) {
    return null;
  }

  public static boolean isAssociatedWithNodeCoreLibrary(@NotNull PsiFile psiFile) {
    VirtualFile file = psiFile.getVirtualFile();
    return file != null && isAssociatedWithNodeCoreLibrary(psiFile.getProject(), file);
  }

  public static boolean isAssociatedWithNodeCoreLibrary(@NotNull Project project, @NotNull VirtualFile file) {
    return getInstance(project).isAssociatedWithNodeCoreLibrary(file);
  }

  /** Whether the core library applies to the file; only a configured library applies to any. */
  public boolean isAssociatedWithNodeCoreLibrary(@NotNull VirtualFile file) {
    return isCoreLibraryConfigured();
  }
}
