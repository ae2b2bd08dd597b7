package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.tree.TokenSet;

/** The comments of JavaScript files in which words and to-do items are indexed. */
public class JSIndexPatternBuilder {
  public static final class Holder {
    /** The real comments: line, block, doc and XML-style comments. */
    public static final TokenSet COMMENTS_FOR_INDEXING = TokenSet.create(
      JSTokenTypes.END_OF_LINE_COMMENT, JSTokenTypes.C_STYLE_COMMENT, JSTokenTypes.DOC_COMMENT, JSTokenTypes.XML_STYLE_COMMENT);

    private Holder() {
    }
  }
}
