package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceRequest;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** The arguments of a composite command: the nested requests, each with its own command and arguments. */
public class TypeScriptCompositeRequest implements JSLanguageServiceObject {
  public final List<JSLanguageServiceRequest> commands;

  public TypeScriptCompositeRequest(@NotNull List<JSLanguageServiceRequest> commands) {
    this.commands = commands;
  }
}
