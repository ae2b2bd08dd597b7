/*
 * Holds the ESLint-specific start-up settings (package path, extra command-line options, an
 * additional rules directory) on top of the common language-service initial state.
 */
package com.intellij.lang.javascript.linter.eslint.service.protocol;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceInitialState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ESLintLanguageServiceInitialState extends JSLanguageServiceInitialState {
  @NotNull public String eslintPackagePath;
  @Nullable public String extraOptions;
  @Nullable public String additionalRootDirectory;
}
