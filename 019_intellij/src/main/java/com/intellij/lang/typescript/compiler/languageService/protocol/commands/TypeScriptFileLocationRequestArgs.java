package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;

/**
 * The arguments of a request about one position in a file: the file's normalized path and the position as the
 * service counts it, line and offset both from 1.
 */
public class TypeScriptFileLocationRequestArgs implements JSLanguageServiceObject {
  public String file;
  public int line;
  public int offset;
}
