/*
 * Per-project service that fans each changed() call out to every registered listener's onChange
 * through one EventDispatcher, and restarts the TypeScript services when package.json changes are
 * reported for the "typescript" node module.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.lang.typescript.compiler.TypeScriptService;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.util.EventDispatcher;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

@Service
public final class TypeScriptMessageBus implements Disposable {

  @NotNull
  public static TypeScriptMessageBus get(@NotNull Project project) {
    return project.getService(TypeScriptMessageBus.class);
  }

  private final Project myProject;

  private final EventDispatcher<TypeScriptServiceListener> myDispatcher = EventDispatcher.create(TypeScriptServiceListener.class);

  public TypeScriptMessageBus(@NotNull Project project) {
    myProject = project;
    // Passing this as the parent disposable ties the package.json subscription to the service's
    // lifetime, which is why the otherwise empty dispose() is still needed.
    NodeModulesDirectoryManager.getInstance(project).addNodeModulesPackageJsonListener((packageName, packageJson, changeType) -> {
      if ("typescript".equals(packageName)) {
        TypeScriptService.restartServices(project, false);
      }
    }, this);
  }

  /**
   * No removal method exists here, so listeners stay registered while the service lives.
   */
  public void register(@NotNull TypeScriptServiceListener listener) {
    myDispatcher.addListener(listener);
  }

  public void changed() {
    myDispatcher.getMulticaster().onChange();
  }

  @Override
  public void dispose() {
  }

  public interface TypeScriptServiceListener extends EventListener {
    void onChange();
  }
}
