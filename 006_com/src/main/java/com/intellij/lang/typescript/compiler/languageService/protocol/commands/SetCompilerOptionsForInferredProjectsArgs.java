package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;

import java.util.Map;

/** The compiler options, by name, for the files that belong to no config. */
public class SetCompilerOptionsForInferredProjectsArgs implements JSLanguageServiceObject {
  public Map<String, Object> options;
}
