/*
 * Declares the project-level store for the JavaScript settings: language level, prefer strict and
 * weaker completion type guess. Both the settings page and other code read and write it, and
 * getInstance fetches the implementation registered as a project service.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSRootConfiguration {
  public static JSRootConfiguration getInstance(Project project) {
    return ServiceManager.getService(project, JSRootConfiguration.class);
  }

  public abstract void storeLanguageLevel(JSLanguageLevel languageLevel);

  public abstract void unsetLanguageLevel();

  /**
   * Unlike storeLanguageLevel, implementations also bring the project's files in line with the new
   * level.
   */
  public abstract void storeLanguageLevelWithProgress(JSLanguageLevel languageLevel);

  /**
   * Stores the level and updates the caches of the project's JavaScript files, as storeLanguageLevelWithProgress does.
   */
  public void storeLanguageLevelAndUpdateCaches(JSLanguageLevel languageLevel) {
    storeLanguageLevelWithProgress(languageLevel);
  }

  @Nullable
  public abstract String loadLanguageLevelId();

  @NotNull
  public abstract JSLanguageLevel getLanguageLevel();

  public abstract boolean getPreferStrict();

  public abstract void storePreferStrict(boolean preferStrict);

  public abstract void storeWeakerCompletionTypeGuess(boolean weakerCompletionTypeGuess);

  public abstract boolean isWeakerCompletionTypeGuess();
}
