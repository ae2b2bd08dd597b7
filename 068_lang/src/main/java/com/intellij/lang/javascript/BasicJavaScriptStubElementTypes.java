package com.intellij.lang.javascript;

import com.intellij.psi.tree.IElementType;

/**
 * Element types of the JavaScript tree that the token types share: the documentation comment and
 * the scripts embedded in XML tags.
 */
public interface BasicJavaScriptStubElementTypes {
  IElementType DOC_COMMENT = new JSElementType("DOC_COMMENT");
  IElementType XML_JS_SCRIPT = new JSElementType("XML_JS_SCRIPT");
  IElementType XML_JS_GENERIC_ARG_SCRIPT = new JSElementType("XML_JS_GENERIC_ARG_SCRIPT");
}
