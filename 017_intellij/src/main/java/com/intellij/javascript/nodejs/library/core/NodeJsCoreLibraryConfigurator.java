/*
 * Deprecated wrapper that forwards every call unchanged to a NodeCoreLibraryConfigurator. It keeps
 * no state of its own beyond that delegate. It exists so callers can keep using the older type
 * while all behaviour lives in the delegate.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @deprecated Use {@link NodeCoreLibraryConfigurator} instead.
 */
@Deprecated
public class NodeJsCoreLibraryConfigurator {

  private final NodeCoreLibraryConfigurator myDelegate;

  public NodeJsCoreLibraryConfigurator(@NotNull NodeCoreLibraryConfigurator delegate) {
    myDelegate = delegate;
  }

  @NotNull
  public static NodeJsCoreLibraryConfigurator getInstance(@NotNull Project project) {
    NodeCoreLibraryConfigurator delegate = ServiceManager.getService(project, NodeCoreLibraryConfigurator.class);
    return new NodeJsCoreLibraryConfigurator(delegate);
  }

  @Nullable
  public SemVer getConfiguredCoreLibraryVersion() {
    return myDelegate.getConfiguredCoreLibraryVersion();
  }

  @NotNull
  public NodeCoreLibraryManager getCoreLibraryManager() {
    return myDelegate.getCoreLibraryManager();
  }

  /**
   * Takes the test files as varargs and passes them straight on. The delegate decides how they
   * replace the detected core modules.
   */
  public void setCoreModulesForTests(@NotNull VirtualFile... testCoreModuleFiles) {
    myDelegate.setCoreModulesForTests(testCoreModuleFiles);
  }

  public void removeAllCoreModulesForTests() {
    myDelegate.removeAllCoreModulesForTests();
  }

  /**
   * The onDone callback may be null. It is handed to the delegate untouched, and the delegate
   * decides when it runs.
   */
  public void configureAndAssociateWithProject(@NotNull NodeJsInterpreter interpreter, @NotNull SemVer version, @Nullable Runnable onDone) {
    myDelegate.configureAndAssociateWithProject(interpreter, version, onDone);
  }

  public void configureAndAssociateWith(@NotNull NodeJsInterpreter interpreter,
                                        @NotNull SemVer version,
                                        @NotNull List<VirtualFile> rootsToAssociateWith,
                                        @Nullable Runnable onDone) {
    myDelegate.configureAndAssociateWith(interpreter, version, rootsToAssociateWith, onDone);
  }

  public void disable() {
    myDelegate.disable();
  }
}
