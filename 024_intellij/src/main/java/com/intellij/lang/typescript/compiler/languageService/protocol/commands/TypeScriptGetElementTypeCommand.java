package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import org.jetbrains.annotations.NotNull;

/**
 * Asks the service for the type of the element at a range of a file; the answer's body is the type's object
 * graph. The range comes either as a file range or as the element type request's arguments.
 */
public class TypeScriptGetElementTypeCommand extends TypeScriptCommandWithArguments<JSLanguageServiceObject> {
  public TypeScriptGetElementTypeCommand(@NotNull JSLanguageServiceObject args) {
    super("getElementType", args);
  }
}
