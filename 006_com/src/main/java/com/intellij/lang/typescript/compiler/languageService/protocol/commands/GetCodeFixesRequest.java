package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;

/** Asks the service for the error codes it has fixes for; the answer's body is the array of codes. */
public class GetCodeFixesRequest extends TypeScriptCommandWithArguments<JSLanguageServiceObject> {
  public GetCodeFixesRequest() {
    super("getSupportedCodeFixes", JSLanguageServiceObject.NULL_SERVICE_OBJECT);
  }
}
