package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;

/** Asks the service for its status (its answer tells, for one, whether a project compiles as a whole). */
public class StatusCommand extends TypeScriptCommandWithArguments<JSLanguageServiceObject> {
  public StatusCommand() {
    super("status", JSLanguageServiceObject.NULL_SERVICE_OBJECT);
  }
}
