/*
 * Holds the initial state for the ESLint language service, adding ESLint and standard package
 * paths, an extra root directory and a source-text flag.
 */
package com.intellij.lang.javascript.linter.eslint.service.protocol;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceInitialState;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;

public class ESLintLanguageServiceInitialState extends JSLanguageServiceInitialState {
  public LocalFilePath eslintPackagePath;
  public LocalFilePath standardPackagePath;
  public LocalFilePath additionalRootDirectory;
  public boolean includeSourceText;
}
