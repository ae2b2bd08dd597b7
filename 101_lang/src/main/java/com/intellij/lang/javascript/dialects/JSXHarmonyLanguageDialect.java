package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;

@Deprecated(forRemoval = true)
public class JSXHarmonyLanguageDialect extends JSLanguageDialect {

  public JSXHarmonyLanguageDialect() {
    // Unlike the 1.5 dialect, the superclass also receives ECMA_SCRIPT_6 alongside the JSX option
    // set.
    super("JSX Harmony", DialectOptionHolder.JS_WITH_JSX, JavaScriptSupportLoader.ECMA_SCRIPT_6);
  }
}
