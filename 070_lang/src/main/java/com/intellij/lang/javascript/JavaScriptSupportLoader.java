/*
 * Creates one shared instance of each language dialect when the class is first initialized. Code
 * elsewhere passes these instances around, such as JSX_HARMONY to the parser in JSParser and
 * TYPESCRIPT to the TS embedded content type.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.ECMA6LanguageDialect;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.dialects.TypeScriptJSXLanguageDialect;
import com.intellij.lang.javascript.dialects.TypeScriptLanguageDialect;

public class JavaScriptSupportLoader {
  public static final JSLanguageDialect ECMA_SCRIPT_6 = new ECMA6LanguageDialect();
  public static final JSLanguageDialect JSX_HARMONY = new JSXHarmonyLanguageDialect();
  public static final JSLanguageDialect TYPESCRIPT = new TypeScriptLanguageDialect();
  public static final JSLanguageDialect TYPESCRIPT_JSX = new TypeScriptJSXLanguageDialect();
}
