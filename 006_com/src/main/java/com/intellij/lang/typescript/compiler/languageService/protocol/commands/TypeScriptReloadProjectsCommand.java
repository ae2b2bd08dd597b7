package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import org.jetbrains.annotations.NotNull;

/** Asks the service to reload its projects: every project, or only the one of the config the arguments name. */
public class TypeScriptReloadProjectsCommand extends TypeScriptCommandWithArguments<JSLanguageServiceObject> {
  public TypeScriptReloadProjectsCommand() {
    this(JSLanguageServiceObject.NULL_SERVICE_OBJECT);
  }

  public TypeScriptReloadProjectsCommand(@NotNull JSLanguageServiceObject args) {
    super("reloadProjects", args);
  }
}
