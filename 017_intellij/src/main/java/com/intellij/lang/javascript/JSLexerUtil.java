/*
 * Heuristics that let a JavaScript lexer choose how to read an ambiguous '<' or '/' by looking at
 * the text around it. Some checks scan the raw buffer backwards from the current token start and
 * skip comments through skipCommentsBackwards. Others pull further tokens from the passed lexer
 * through skipCommentsAndWhitespaces, so they leave the lexer advanced past every token they
 * looked at. shouldLexTag runs the longest chain, passing on to isParameterListAfterGenericParams
 * and then checkFlowToken.
 */
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexLexer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSLexerUtil {
  /**
   * Consumes up to two significant tokens and answers true only for an identifier followed by '>',
   * ',' or extends.
   */
  public static boolean canBeFlowGenericArgumentList(FlexLexer lexer) throws IOException {
    IElementType next = skipCommentsAndWhitespaces(lexer);
    if (next != JSTokenTypes.IDENTIFIER) return false;
    next = skipCommentsAndWhitespaces(lexer);

    return next == JSTokenTypes.GT || next == JSTokenTypes.COMMA || next == JSTokenTypes.EXTENDS_KEYWORD;
  }

  public static boolean isAfterTagGenerics(FlexLexer lexer, CharSequence buffer) throws IOException {
    int initialPosition = lexer.getTokenStart();
    int start = initialPosition;

    //first step
    if (start >= buffer.length()) return false;
    // The character just before the token must be '>', so a token at offset 0 or after any other
    // character is rejected.
    if (start - 1 >= 0) {
      if (buffer.charAt(start - 1) != '>') return false;
    } else {
      return false;
    }

    if (start == buffer.length()) return true;
    final Ref<Integer> posRef = Ref.create();

    //second step: skipping whitespaces
    while (start + 1 < buffer.length()) {
      if (StringUtil.isWhiteSpace(buffer.charAt(start + 1))) {
        start++;
        continue;
      }

      //third step: next char not equals <, / or {
      if (isIllegalCharAfterTagGenerics(buffer.charAt(start + 1))) return false;

      //last step: considering every < and >
      int balance = 1;

      // Scans backwards from one past the token start with comments skipped, counting '<' up and
      // '>' down, and stops once balance exceeds 1. For "a<b<T>cd" with the token at 'c', the scan
      // meets '>', '<', '<' and balance goes 1, 0, 1, 2, so the result is true.
      loop:
      for (int i = initialPosition + 1; i >= 0; i--) {
        posRef.set(i);
        // For an ordinary character i stays put; if the character lies after a '//' on the same
        // line or closes a block comment, i jumps to that comment's opening slash.
        if (skipCommentsBackwards(posRef, buffer.charAt(i), buffer)) {
          i = posRef.get();
        }

        if (i < 0) break loop;
        final char ch = buffer.charAt(i);
        if (ch == '<') balance++;
        if (ch == '>') balance--;
        if ((balance) > 1) break;
      }

      return balance > 1;
    }

    return false;
  }

  private static boolean isIllegalCharAfterTagGenerics(char c) {
    return c == '<' || c == '/' || c == '{';
  }

  /**
   * Only the last non-whitespace character before the token matters; with none, or with the token
   * at or past the buffer end, the answer is true.
   */
  public static boolean shouldLexRegex(FlexLexer lexer, boolean hasTags, CharSequence buffer) {
    int start = lexer.getTokenStart();
    if (start >= buffer.length()) return true;
    start--;
    while (start >= 0) {
      char c = buffer.charAt(start);
      if (Character.isWhitespace(c)) {
        start--;
        continue;
      }

      // After '!', a regex is allowed only when the character before '!' is not a letter, or when
      // the six characters ending just before '!' spell return; any other letter, or too little
      // text to hold return, gives false.
      if (c == '!') {
        if (start - 1 < 0) return true;
        final char ch = buffer.charAt(start - 1);
        if (!Character.isLetter(ch)) return true;
        if (ch == 'n') {
          int possible = start - 1 - "return".length();
          if (possible < 0) return false;
          if ("return".contentEquals(buffer.subSequence(possible + 1, start))) return true;
          return false;
        }
        return false;
      }

      // With tags enabled, a preceding '<' allows a regex unless '/' directly follows that '<'.
      if (hasTags && c == '<') {
        return start + 1 >= buffer.length() || buffer.charAt(start + 1) != '/';
      }

      return true;
    }

    return true;
  }

  /**
   * Walks back over letters, digits, dots, whitespace and comments; reaching '<' this way gives
   * true, while any other character outside a comment, or reaching offset 0, gives false.
   */
  public static boolean shouldLexTagGenerics(FlexLexer lexer, CharSequence buffer) throws IOException {
    int start = lexer.getTokenStart();
    if (start >= buffer.length()) return false;
    start--;
    final Ref<Integer> startRef = Ref.create();

    while (start >= 0) {
      char c = buffer.charAt(start);

      if (!Character.isLetterOrDigit(c) && c != '.') {
        if (c == '<') {
          int shift = start - 1;
          boolean skip = false;
          // A '<' that sits after '//' on its own line is commented out, so the scan resumes from
          // that '//' instead of answering.
          while (shift >= 0 && !StringUtil.isLineBreak(buffer.charAt(shift))) {
            if (buffer.charAt(shift) == '/' && shift - 1 >= 0 && buffer.charAt(shift - 1) == '/') {
              skip = true;
              break;
            }
            shift--;
          }
          if (skip) {
            start = shift;
            continue;
          }
          return true;
        }
        startRef.set(start);
        if (!skipCommentsBackwards(startRef, c, buffer)) return false;
        start = startRef.get();
      }

      start--;
    }

    return false;
  }

  private static boolean skipCommentsBackwards(@NotNull Ref<Integer> startRef, char c, @NotNull CharSequence buffer) {
    int start = startRef.get();
    if (c == '/' && start > 0 && buffer.charAt(start - 1) == '*') {
      while (start > 0 && (buffer.charAt(start) != '*' || buffer.charAt(start - 1) != '/')) start--;
      if (--start < 0) return false;
    }
    //look back for a line comment start on the same line
    else if (!Character.isWhitespace(c)) {
      char c2 = ' ';
      while (start > 0 && ((c = buffer.charAt(start)) != '/' || (c2 = buffer.charAt(start - 1)) != '/')) {
        if (StringUtil.isLineBreak(c) || StringUtil.isLineBreak(c2)) return false;
        start--;
      }
      if (--start < 0) return false;
    }

    startRef.set(start);
    return true;
  }

  /**
   * Consumes the tokens after '<'. A '+' or '-' rules out a tag, and anything that is not a name
   * keeps it. After a name, ':', '=' or ',' rules it out, and extends keeps it only when '='
   * follows. For '<T>(' the parenthesised part decides, so '<T>(x: number)' is not a tag.
   */
  public static boolean shouldLexTag(boolean isFlow, FlexLexer lexer) throws IOException {
    final IElementType next = skipCommentsAndWhitespaces(lexer);
    if (next == JSTokenTypes.PLUS || next == JSTokenTypes.MINUS) return false;
    if (!JSKeywordSets.IDENTIFIER_NAMES.contains(next)) return true;
    else {
      final IElementType next2 = skipCommentsAndWhitespaces(lexer);
      if (next2 == JSTokenTypes.EXTENDS_KEYWORD) {
        final IElementType next3 = skipCommentsAndWhitespaces(lexer);
        return next3 == JSTokenTypes.EQ;
      }
      else if (next2 == JSTokenTypes.COLON || next2 == JSTokenTypes.EQ || next2 == JSTokenTypes.COMMA) return false;
      else if (next2 == JSTokenTypes.GT) {
        final IElementType next3 = skipCommentsAndWhitespaces(lexer);
        if (next3 != JSTokenTypes.LPAR) return true;
        else return !isParameterListAfterGenericParams(isFlow, lexer);
      }
      else return true;
    }
  }

  /**
   * Called once '<Name>(' has been consumed; true means the text reads as a parameter list or
   * object property, so the caller does not lex a tag.
   */
  private static boolean isParameterListAfterGenericParams(boolean isFlow, FlexLexer lexer) throws IOException {
    IElementType next = skipCommentsAndWhitespaces(lexer);
    int balance = 1;
    if (next == JSTokenTypes.LBRACE || next == JSTokenTypes.LBRACKET) return isFlow;//flow object property; todo: check colon after closing brace/bracket

    if (next == JSTokenTypes.IDENTIFIER) {
      next = skipCommentsAndWhitespaces(lexer);
      if (next == JSTokenTypes.QUEST) {
        next = skipCommentsAndWhitespaces(lexer);
      }
    }

    if (next == JSTokenTypes.COLON) return true; // may be object property
    if (next == JSTokenTypes.COMMA) return true;// may be object property
    if (isFlow && next == JSTokenTypes.LPAR) return true;// flow type but may be object property

    // Outside Flow only an immediate ')' goes on; after it the pair '<' '/' gives false, as for
    // '<div>()</div>', and anything else gives true.
    if (next != JSTokenTypes.RPAR && !isFlow) return false;

    next = skipCommentsAndWhitespaces(lexer);
    if (!isFlow) {
      if (next == JSTokenTypes.LT) {
        next = skipCommentsAndWhitespaces(lexer);
        if (next == JSTokenTypes.DIV) return false;
      }
      else {
        return true;
      }
    } else {
      if (next != JSTokenTypes.LT) {
        // In Flow, tokens are walked with a paren balance starting at 1 until it reaches 0 or
        // input runs out (null); a '<' directly followed by a regexp literal ends the check with
        // false.
        while (balance > 0 && next != null) {
          if (next == JSTokenTypes.LPAR) balance++;
          if (next == JSTokenTypes.RPAR) balance--;
          boolean isLt = next == JSTokenTypes.LT;

          next = skipCommentsAndWhitespaces(lexer);

          if (isLt) {
            if (next == JSTokenTypes.REGEXP_LITERAL) return false;
          }
        }
      }
      if (next != JSTokenTypes.LT) return true;

      next = skipCommentsAndWhitespaces(lexer);
      return checkFlowToken(lexer, next);
    }

    return true;
  }

  /**
   * False for an identifier followed by ',', extends or '>', and for a regexp literal; true for
   * anything else.
   */
  private static boolean checkFlowToken(FlexLexer lexer, IElementType next) throws IOException {
    if (next == JSTokenTypes.IDENTIFIER) {
      next = skipCommentsAndWhitespaces(lexer);
      if (next == JSTokenTypes.COMMA) return false;
      if (next == JSTokenTypes.EXTENDS_KEYWORD) {
        return false;
      }
      if (next == JSTokenTypes.GT) return false;//incomplete property
    }
    else if (next == JSTokenTypes.REGEXP_LITERAL) {
      return false;
    }
    return true;
  }

  /**
   * Advances at least once and returns the first token outside COMMENTS_AND_WHITESPACES, or
   * whatever the lexer yields at end of input.
   */
  private static IElementType skipCommentsAndWhitespaces(FlexLexer lexer) throws IOException {
    IElementType next;
    do {
      next = lexer.advance();
    }
    while (JSTokenTypes.COMMENTS_AND_WHITESPACES.contains(next));
    return next;
  }
}
