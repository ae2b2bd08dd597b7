package com.intellij.lang.javascript.highlighting;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

/**
 * The text styles of TypeScript code; each falls back to the JavaScript style of the same role, so
 * TypeScript can be themed apart from JavaScript.
 */
public class TypeScriptHighlighter {
  public static final TextAttributesKey TS_MODULE_NAME = createTextAttributesKey("TS.MODULE_NAME", JSHighlighter.JS_MODULE_NAME);
  public static final TextAttributesKey TS_TYPE_PARAMETER = createTextAttributesKey("TS.TYPE_PARAMETER", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey TS_TYPE_GUARD = createTextAttributesKey("TS.TYPE_GUARD", JSHighlighter.JS_KEYWORD);
  public static final TextAttributesKey TS_DOC_TYPE = createTextAttributesKey("TS.DOC_TYPE", JSHighlighter.JS_DOC_TYPE);
  public static final TextAttributesKey TS_DOC_TAG_NAMEPATH = createTextAttributesKey("TS.DOC_TAG_NAMEPATH", JSHighlighter.JS_DOC_TAG_NAMEPATH);
}
