/*
 * Makes JSHint configuration its own file type, which inherits JSON handling; the constructor is
 * private, so INSTANCE is the only object.
 */
package com.intellij.lang.javascript.linter.jshint.config;

import com.intellij.json.JsonFileType;
import org.jetbrains.annotations.NotNull;

/**
 * The JSHint configuration file (.jshintrc, jshint.json): JSON.
 */
public final class JSHintConfigFileType extends JsonFileType {
  public static final JSHintConfigFileType INSTANCE = new JSHintConfigFileType();

  private JSHintConfigFileType() {
  }

  @Override
  public @NotNull String getName() {
    return "JSHint";
  }

  @Override
  public @NotNull String getDescription() {
    return "JSHint configuration file";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    // Given without the dot, unlike the ".jshintrc" suffix that JSHintConfigFileUtil matches.
    return "jshintrc";
  }
}
