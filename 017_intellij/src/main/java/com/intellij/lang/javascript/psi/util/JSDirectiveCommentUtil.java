package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.PsiComment;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/** Directive comments such as {@code /*global a, b:false *}{@code /}. */
public final class JSDirectiveCommentUtil {
  private static final String GLOBAL = "global";

  private JSDirectiveCommentUtil() {
  }

  public static boolean isDirectiveCommentTokenType(@NotNull PsiComment comment) {
    return isDirectiveCommentTokenType(comment.getTokenType());
  }

  public static boolean isDirectiveCommentTokenType(IElementType type) {
    return type == JSTokenTypes.C_STYLE_COMMENT;
  }

  /** Whether the text of a block comment is a global directive. */
  public static boolean isDirectiveComment(@NotNull String text) {
    return getGlobalDirectiveBodyStartIndex(text) >= 0;
  }

  /** The index just after the {@code global} keyword of a block comment, or -1 if the comment is no global directive. */
  public static int getGlobalDirectiveBodyStartIndex(@NotNull String text) {
    if (!text.startsWith("/*")) return -1;
    int i = 2;
    while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
    int end = text.startsWith(GLOBAL + "s", i) ? i + GLOBAL.length() + 1 : text.startsWith(GLOBAL, i) ? i + GLOBAL.length() : -1;
    return end >= 0 && (end == text.length() || !Character.isJavaIdentifierPart(text.charAt(end))) ? end : -1;
  }
}
