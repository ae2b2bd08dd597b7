/*
 * Maps a PSI file, or the file holding an element, to the JavaScript dialect it is parsed as, and
 * answers dialect questions from that. dialectOfFile is the single source that the other methods
 * build on. It tries the language itself first, then MXML/FXG and .swf files, then a CoffeeScript
 * language ID. languageOfElement turns the dialect back into a Language object, and the
 * isTypeScript and isActionScript checks compare it with one value.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialectDetector {
  /**
   * Checks run in order and the first match wins, so a JSLanguageDialect reports its own option
   * holder before the general JavascriptLanguage branch can claim it. HTML files are treated as
   * JS_1_5. A file matching none of the checks yields null.
   */
  @Nullable
  public static DialectOptionHolder dialectOfFile(@Nullable PsiFile file) {
    if (file == null) {
      return null;
    }
    Language language = file.getLanguage();
    if (language instanceof JSLanguageDialect) {
      return ((JSLanguageDialect)language).getOptionHolder();
    }
    if (language instanceof JavascriptLanguage) {
      return DialectOptionHolder.JS_1_5;
    }
    if (language == HTMLLanguage.INSTANCE) {
      return DialectOptionHolder.JS_1_5;
    }
    if (JavaScriptSupportLoader.isMxmlOrFxgFile(file)) {
      return DialectOptionHolder.ECMA_4;
    }
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile != null && "swf".equalsIgnoreCase(virtualFile.getExtension())) {
      return DialectOptionHolder.ECMA_4;
    }
    if ("CoffeeScript".equals(language.getID())) {
      return DialectOptionHolder.COFFEE;
    }
    return null;
  }

  /**
   * Element-specific fallbacks apply only when the file has no known dialect. A dialect that
   * matches no case drops through to them too.
   */
  @Nullable
  public static Language languageOfElement(@NotNull PsiElement element) {
    @SuppressWarnings("ConstantConditions") PsiFile file = element.getContainingFile();
    DialectOptionHolder optionHolder = dialectOfFile(file);
    if (optionHolder != null) {
      switch (optionHolder) {
        case TS:
          return JavaScriptSupportLoader.TYPESCRIPT;
        case ECMA_4:
          return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
        case E4X:
        case APPLE_JS:
        case JS_1_5:
        case JS_1_6:
        case JS_1_7:
        case JS_1_8:
          return JavascriptLanguage.INSTANCE;
        case ECMA_6:
          return JavaScriptSupportLoader.ECMA_SCRIPT_6;
        case GWT:
          return JavaScriptSupportLoader.GWT_DIALECT;
        // CoffeeScript has no fixed Language constant here, so the file's own language is
        // returned.
        case COFFEE:
          return file.getLanguage();
      }
    }

    if (element instanceof XmlBackedJSClass) return JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    if (element instanceof JSPackageWrapper) return JavaScriptSupportLoader.ECMA_SCRIPT_L4;


    // With no containing file, the element's own language is the answer.
    return file != null ? file.getLanguage() : element.getLanguage();
  }

  /**
   * An element outside any file gives a null dialect and so false.
   */
  public static boolean isTypeScript(@NotNull PsiElement element) {
    PsiFile containingFile = element.getContainingFile();
    DialectOptionHolder dialect = containingFile == null ? null : dialectOfFile(containingFile);

    return dialect == DialectOptionHolder.TS;
  }

  public static boolean isTypeScriptDefinitionFile(@NotNull PsiFile file) {
    // The name is lowercased first, so "Lib.D.TS" counts as a definition file when its dialect is
    // TS.
    return dialectOfFile(file) == DialectOptionHolder.TS && file.getName().toLowerCase().endsWith(".d.ts");
  }

  public static boolean isActionScript(@NotNull PsiElement element) {
    PsiFile containingFile = element.getContainingFile();
    DialectOptionHolder dialect = containingFile == null ? null : dialectOfFile(containingFile);

    return dialect == DialectOptionHolder.ECMA_4;
  }

}
