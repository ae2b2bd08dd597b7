/*
 * Deprecated adapter that forwards Node.js core-library queries to NodeCoreLibraryManager.
 * Instance methods call the delegate given to the constructor, and static methods call the
 * matching static methods on the newer class. getInstance takes the adapter from the project's
 * service container. setScriptingLibraryModel ignores its argument, and getCoreModules always
 * answers with an immutable empty set.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @deprecated Use {@link NodeCoreLibraryManager} instead
 */
@Deprecated
public class NodeJsCoreLibraryManager {

  public static final String LIBRARY_NAME = "Node.js Core";
  /**
   * Receives every instance query except setScriptingLibraryModel and getCoreModules, so results
   * match whatever the delegate reports for its project.
   */
  private final NodeCoreLibraryManager myDelegate;

  public NodeJsCoreLibraryManager(@NotNull NodeCoreLibraryManager delegate) { myDelegate = delegate; }

  @NotNull
  public static NodeJsCoreLibraryManager getInstance(@NotNull Project project) {
    // The service registered for this project is returned as is; no instance is created here.
    NodeJsCoreLibraryManager service =
      ServiceManager.getService(project, NodeJsCoreLibraryManager.class);
    return service;
  }

  /**
   * The body is empty, so calling this changes no state in the adapter or the delegate.
   */
  public void setScriptingLibraryModel(@Nullable ScriptingLibraryModel libraryModel) {
  }

  public static boolean isCoreModuleName(@NotNull String moduleName) {
    return NodeCoreLibraryManager.isCoreModuleName(moduleName);
  }

  public boolean isCoreLibraryConfigured() {
    return myDelegate.isCoreLibraryConfigured();
  }

  public boolean isCoreModuleLibraryFile(@NotNull VirtualFile virtualFile) {
    return myDelegate.isCoreModuleLibraryFile(virtualFile);
  }

  @NotNull
  public Collection<String> listCoreModuleNames() {
    return myDelegate.listCoreModuleNames();
  }

  @Nullable
  public VirtualFile findCoreModuleFileByName(@NotNull String moduleName) {
    return myDelegate.findCoreModuleFileByName(moduleName);
  }

  @NotNull
  public Set<VirtualFile> getCoreModules() {
    // Returns the shared immutable empty set, so callers that try to add to it get an exception.
    return Collections.emptySet();
  }

  public static boolean isAssociatedWithNodeCoreLibrary(@NotNull PsiFile psiFile) {
    return NodeCoreLibraryManager.isAssociatedWithNodeCoreLibrary(psiFile);
  }

  public static boolean isAssociatedWithNodeCoreLibrary(@NotNull Project project, @NotNull final VirtualFile file) {
    return NodeCoreLibraryManager.isAssociatedWithNodeCoreLibrary(project, file);
  }

  public boolean isAssociatedWithNodeCoreLibrary(@NotNull final VirtualFile file) {
    return myDelegate.isAssociatedWithNodeCoreLibrary(file);
  }

}
