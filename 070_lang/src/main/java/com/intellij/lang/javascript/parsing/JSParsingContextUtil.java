/*
 * Holds parsing-context settings for the JavaScript parser: a flag read once, at class load, from
 * the "idea.js.top.level.async" system property with a default of true, and a key for marking
 * async methods. As shown, the context queries return true for any builder, and fillBuilderData
 * and setIsGenerator do nothing.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.util.SystemProperties;

import org.jetbrains.annotations.NotNull;

public class JSParsingContextUtil {
  static final boolean IS_TOP_LEVEL_ASYNC = SystemProperties.getBooleanProperty("idea.js.top.level.async", true);
  public static final Key<Boolean> ASYNC_METHOD_KEY = Key.create("js.asyncMethod");

  static void fillBuilderData(@NotNull PsiElement context, PsiBuilder builder, DialectOptionHolder dialect, final FunctionParser functionParser) {

  }

  static boolean isAsyncContext(PsiBuilder builder) {

    return true;
  }

  static boolean isGeneratorContext(PsiBuilder builder, DialectOptionHolder dialectOptionHolder) {



    return true;
  }


  public static void setIsGenerator(boolean isGenerator, PsiBuilder builder) {

  }

}
