package com.intellij.lang.javascript;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** The project's parent for JavaScript work that must end with the project (a project service, disposed with it). */
public final class JSDisposable implements Disposable {
  public static @NotNull Disposable getInstance(@NotNull Project project) {
    return project.getService(JSDisposable.class);
  }

  @Override
  public void dispose() {
  }
}
