/*
 * Creates one TypeScript tool window manager per project as a project service and ties its
 * disposal to the project.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import org.jetbrains.annotations.Nullable;

public final class TypeScriptToolWindowProvider {
  private final JSLanguageServiceToolWindowManager myToolWindow;

  @Nullable
  public static JSLanguageServiceToolWindowManager getToolWindow(final Project project) {
    // Returns null for a missing, default or disposed project, as well as when the service is not
    // available.
    if (project == null || project.isDefault() || project.isDisposed()) {
      return null;
    }
    final TypeScriptToolWindowProvider provider = ServiceManager.getService(project, TypeScriptToolWindowProvider.class);
    return provider == null ? null : provider.getToolWindow();
  }

  public TypeScriptToolWindowProvider(Project project) {
    myToolWindow = new TypeScriptLanguageServiceToolWindowManager(project);
    // Registering with the project disposes the manager when the project is disposed.
    Disposer.register(project, myToolWindow);
  }


  public JSLanguageServiceToolWindowManager getToolWindow() {
    return myToolWindow;
  }
}
