/*
 * Holds the shared JavaScript dialect objects, the file extension strings and small static checks
 * on files and namespaces. Some dialects come from their own getInstance singletons, while
 * JAVASCRIPT_1_5, JSX_HARMONY, NASHORN_JS and GWT_DIALECT are created here, so these constants are
 * the instances callers share. The file checks match the name's suffix without regard to case or
 * test the file type against a set, and each returns false for a null argument.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.ECMA6LanguageDialect;
import com.intellij.lang.javascript.dialects.ECMAL4LanguageDialect;
import com.intellij.lang.javascript.dialects.FlowJSLanguageDialect;
import com.intellij.lang.javascript.dialects.GwtLanguageDialect;
import com.intellij.lang.javascript.dialects.JS15LanguageDialect;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.dialects.TypeScriptJSXLanguageDialect;
import com.intellij.lang.javascript.dialects.TypeScriptLanguageDialect;
import com.intellij.lang.javascript.nashorn.NashornJSLanguageDialect;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NonNls;

public final class JavaScriptSupportLoader {

  public static final LanguageFileType JAVASCRIPT = JavaScriptFileType.INSTANCE;

  public static final JSLanguageDialect ECMA_SCRIPT_L4 = ECMAL4LanguageDialect.getInstance();

  public static final JSLanguageDialect ECMA_SCRIPT_6 = ECMA6LanguageDialect.getInstance();

  public static final JSLanguageDialect TYPESCRIPT = TypeScriptLanguageDialect.getInstance();

  public static final JSLanguageDialect TYPESCRIPT_JSX = TypeScriptJSXLanguageDialect.getInstance();

  public static final JSLanguageDialect FLOW_JS = FlowJSLanguageDialect.getInstance();

  public static final JSLanguageDialect JAVASCRIPT_1_5 = new JS15LanguageDialect();

  /** The dialect of scripts embedded in HTML. */
  public static final JSLanguageDialect JS_IN_HTML_DIALECT = JAVASCRIPT_1_5;

  public static final JSLanguageDialect JSX_HARMONY = new JSXHarmonyLanguageDialect();

  public static final JSLanguageDialect NASHORN_JS = new NashornJSLanguageDialect();

  public static final JSLanguageDialect GWT_DIALECT = new GwtLanguageDialect();

  /** @deprecated use {@linkplain #ECMA_SCRIPT_6} */
  @Deprecated
  public static final JSLanguageDialect JAVASCRIPT_1_8 = ECMA_SCRIPT_6;

  @NonNls public static final String JS_FILE_EXTENSION = "js";
  @NonNls public static final String ECMA_SCRIPT_L4_FILE_EXTENSION2 = "js2";
  @NonNls public static final String ECMA_SCRIPT_L4_FILE_EXTENSION3 = "es";
  @NonNls public static final String TYPESCRIPT_FILE_EXTENSION = "ts";
  /**
   * Spans two dots, so a plain last-extension match on "a.js.flow" would give "flow", not this
   * value.
   */
  @NonNls public static final String FLOW_FILE_EXTENSION = "js.flow";
  @NonNls public static final String TSX_FILE_EXTENSION = "tsx";
  @NonNls public static final String JSX_FILE_EXTENSION = "jsx";

  /** Whether the file is an MXML or FXG document, by its extension. */
  public static boolean isMxmlOrFxgFile(final PsiFile file) {
    // Checks the suffix including the dot and ignoring case, so "Main.MXML" and "shape.fxg" match,
    // but a file named just "mxml" does not.
    if (file == null) return false;
    String name = file.getName();
    return StringUtil.endsWithIgnoreCase(name, ".mxml") || StringUtil.endsWithIgnoreCase(name, ".fxg");
  }

  /** Whether the XML namespace is one of the MXML language namespaces (the 2006 and the 2009 one), whose tags hold script. */
  public static boolean isLanguageNamespace(@org.jetbrains.annotations.Nullable String namespace) {
    // The literal sits on the left, so a null namespace gives false instead of throwing.
    return "http://www.adobe.com/2006/mxml".equals(namespace) || "http://ns.adobe.com/mxml/2009".equals(namespace);
  }

  /** Whether the file is a Flex MXML document, by its extension. */
  public static boolean isFlexMxmFile(final PsiFile file) {
    // Matches only ".mxml", so an FXG file that passes isMxmlOrFxgFile gives false here.
    return file != null && StringUtil.endsWithIgnoreCase(file.getName(), ".mxml");
  }

  /** Whether the element lies in a Bindows application XML file. */
  public static boolean isBindowsFile(final com.intellij.psi.PsiElement element) {
    // Null gives false; otherwise the element's containing file is passed to
    // JSTagContextBuilder.isBindowsXml.
    return element != null && com.intellij.lang.javascript.psi.resolve.JSTagContextBuilder.isBindowsXml(element.getContainingFile());
  }

  /**
   * True only when the file's type is in DialectDetector.JAVASCRIPT_FILE_TYPES; null gives false.
   */
  public static boolean isPlainJavaScriptFile(final PsiFile file) {
    if (file == null) return false;
    return DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
  }
}
