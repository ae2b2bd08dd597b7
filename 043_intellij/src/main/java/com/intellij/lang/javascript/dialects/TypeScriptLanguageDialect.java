/*
 * Defines the TypeScript dialect, named "TypeScript", with the TS option holder and the "ts" file
 * extension.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;

public class TypeScriptLanguageDialect extends JSLanguageDialect
{
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.TS;

  public TypeScriptLanguageDialect()
  {
    super("TypeScript", DIALECT_OPTION_HOLDER);
  }

  @Override
  public String getFileExtension()
  {
    return "ts";
  }
}
