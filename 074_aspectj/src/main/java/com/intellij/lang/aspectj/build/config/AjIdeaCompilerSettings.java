/*
 * Holds one AjCompilerSettings object per project. The platform persists it in compiler.xml and
 * hands it back through loadState, and getSettings reaches it through the project service.
 */
package com.intellij.lang.aspectj.build.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * The project's ajc settings in the IDE, stored as the "AjcSettings" component.
 */
@State(name = "AjcSettings", storages = @Storage("compiler.xml"))
public class AjIdeaCompilerSettings implements PersistentStateComponent<AjCompilerSettings> {
  private AjCompilerSettings mySettings = new AjCompilerSettings();

  public static @NotNull AjCompilerSettings getSettings(@NotNull Project project) {
    // Returns the live object, so a caller's changes are what getState later saves.
    return project.getService(AjIdeaCompilerSettings.class).mySettings;
  }

  @Override
  public @NotNull AjCompilerSettings getState() {
    return mySettings;
  }

  @Override
  public void loadState(@NotNull AjCompilerSettings state) {
    // Replaces the object, so a reference taken earlier from getSettings no longer sees the stored
    // state.
    mySettings = state;
  }
}
