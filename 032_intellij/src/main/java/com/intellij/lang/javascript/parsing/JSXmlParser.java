package com.intellij.lang.javascript.parsing;

import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.Stack;

/**
 * Parses the XML literals of a JavaScript dialect, over XML tokens from the lexer or over plain JavaScript tokens.
 */
public interface JSXmlParser {
  /** Whether the current token opens an XML tag. */
  boolean isXmlTagStart(IElementType currentToken);

  /** Parses one tag at the current token, with the names of the tags open around it. */
  void parseTag(Stack<String> tagNames);
}
