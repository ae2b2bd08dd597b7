/*
 * Extends the inherited language service initial state with an ESLint package path and an
 * additional rules directory.
 */
package com.intellij.lang.javascript.linter.eslint.service.protocol;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceInitialState;

public class ESLintLanguageServiceInitialState extends JSLanguageServiceInitialState {
  public String eslintPackagePath;
  public String additionalRootDirectory;
}
