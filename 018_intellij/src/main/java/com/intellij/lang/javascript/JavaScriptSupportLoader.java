package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.ECMA6LanguageDialect;
import com.intellij.lang.javascript.dialects.ECMAL4LanguageDialect;
import com.intellij.lang.javascript.dialects.FlowJSLanguageDialect;
import com.intellij.lang.javascript.dialects.TypeScriptJSXLanguageDialect;
import com.intellij.lang.javascript.dialects.TypeScriptLanguageDialect;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NonNls;

/**
 * Shared dialect singletons and extension strings that the dialect classes and file types read.
 */
public final class JavaScriptSupportLoader {

  public static final LanguageFileType JAVASCRIPT = JavaScriptFileType.INSTANCE;

  public static final JSLanguageDialect ECMA_SCRIPT_L4 = ECMAL4LanguageDialect.getInstance();

  public static final JSLanguageDialect ECMA_SCRIPT_6 = ECMA6LanguageDialect.getInstance();

  public static final JSLanguageDialect TYPESCRIPT = TypeScriptLanguageDialect.getInstance();

  public static final JSLanguageDialect TYPESCRIPT_JSX = TypeScriptJSXLanguageDialect.getInstance();

  public static final JSLanguageDialect FLOW_JS = FlowJSLanguageDialect.getInstance();

  /** @deprecated use {@linkplain #ECMA_SCRIPT_6} */
  @Deprecated
  public static final JSLanguageDialect JAVASCRIPT_1_8 = ECMA_SCRIPT_6;

  @NonNls public static final String JS_FILE_EXTENSION = "js";
  @NonNls public static final String ECMA_SCRIPT_L4_FILE_EXTENSION2 = "js2";
  @NonNls public static final String ECMA_SCRIPT_L4_FILE_EXTENSION3 = "es";
  @NonNls public static final String TYPESCRIPT_FILE_EXTENSION = "ts";
  /**
   * A two-part extension: it matches names ending in ".js.flow", not just ".flow".
   */
  @NonNls public static final String FLOW_FILE_EXTENSION = "js.flow";
  @NonNls public static final String TSX_FILE_EXTENSION = "tsx";
  /**
   * Same value as JSXFileType.DEFAULT_EXTENSION; change both together.
   */
  @NonNls public static final String JSX_FILE_EXTENSION = "jsx";

  /**
   * False for null. Only the file type is checked against DialectDetector.JAVASCRIPT_FILE_TYPES;
   * the file's language dialect is not consulted.
   */
  public static boolean isPlainJavaScriptFile(final PsiFile file) {
    if (file == null) return false;
    return DialectDetector.JAVASCRIPT_FILE_TYPES.contains(file.getFileType());
  }
}
