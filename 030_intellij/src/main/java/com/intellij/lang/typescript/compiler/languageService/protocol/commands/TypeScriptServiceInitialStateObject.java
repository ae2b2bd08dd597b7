/*
 * Extends the JavaScript language service initial state with public fields for paths, command-line
 * arguments, a session id, plugin probe locations and two flags, of which hasManualParams starts
 * false.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceInitialState;

public class TypeScriptServiceInitialStateObject extends JSLanguageServiceInitialState {
  public String serverFolderPath;
  public String outPath;
  public String mainFilePath;
  public String projectPath;
  public String[] commandLineArguments;
  public String sessionId;
  public boolean isUseSingleInferredProject;
  public String[] pluginProbeLocations;

  public boolean hasManualParams = false;
}
