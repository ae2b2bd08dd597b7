/*
 * Lookahead checks that read tokens from a FlexLexer and decide whether they form a list of type
 * parameters or arguments, an arrow function's parameters or a tag, with separate rules when
 * isFlow is set. Every check advances the lexer it is given, so tokens are consumed in the order
 * the checks run and are not put back. advanceBlockStatement works differently: it drives a
 * caller's token stream through suppliers.
 */
package com.intellij.lang.javascript;

import com.intellij.lexer.FlexLexer;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.tree.IElementType;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class JSLexerUtil {
  /**
   * True when the next two significant tokens are an identifier and then '>' or ','. 'extends'
   * also counts outside Flow, and ':' also counts in Flow. For example, 'T>' gives true and 'T='
   * gives false, as does any first token that is not IDENTIFIER.
   */
  public static boolean canBeGenericArgumentList(final FlexLexer lexer, final boolean isFlow) throws IOException {
    IElementType next = skipCommentsAndWhitespaces(lexer);

    if (next != JSTokenTypes.IDENTIFIER) return false;
    next = skipCommentsAndWhitespaces(lexer);

    return next == JSTokenTypes.GT
           || next == JSTokenTypes.COMMA
           || !isFlow && next == JSTokenTypes.EXTENDS_KEYWORD
           || isFlow && next == JSTokenTypes.COLON;
  }

  /**
   * Returns false where the tokens take a generic-parameter shape and true otherwise. A leading
   * '+' or '-' is false, and a first token outside IDENTIFIER_NAMES is true. 'extends' after the
   * name is true only when '=' follows it.
   */
  public static boolean shouldLexTag(final boolean isFlow, final FlexLexer lexer) throws IOException {
    IElementType next = skipCommentsAndWhitespaces(lexer);

    if (next == JSTokenTypes.PLUS || next == JSTokenTypes.MINUS) {
      return false;
    }
    if (!JSKeywordSets.IDENTIFIER_NAMES.contains(next)) {
      return true;
    }

    next = skipCommentsAndWhitespaces(lexer);

    if (next == JSTokenTypes.EXTENDS_KEYWORD) {
      next = skipCommentsAndWhitespaces(lexer);
      return next == JSTokenTypes.EQ;
    }
    // After 'name:', a 'typeof' or a non-name gives false. Names joined by dots are walked; a '-'
    // among them gives true, and the chain must end at '>' or another name, otherwise false.
    if (next == JSTokenTypes.COLON) {
      next = skipCommentsAndWhitespaces(lexer);

      if (next == JSTokenTypes.TYPEOF_KEYWORD) return false;
      if (!JSKeywordSets.IDENTIFIER_NAMES.contains(next)) return false;
      while(true) {
        next = skipCommentsAndWhitespaces(lexer);
        if (next == JSTokenTypes.MINUS) return true;
        if (next != JSTokenTypes.DOT) {
          if (next != JSTokenTypes.GT && !JSKeywordSets.IDENTIFIER_NAMES.contains(next)) return false;
          break;
        } else {
          next = skipCommentsAndWhitespaces(lexer);
          if (!JSKeywordSets.IDENTIFIER_NAMES.contains(next)) return false;
        }
      }
    }
    // Here next is the token after the name or the colon chain, so '<T = X' and '<T, U' read as
    // parameter lists.
    if (next == JSTokenTypes.EQ || next == JSTokenTypes.COMMA) return false;

    // After '<T>', any token but '(' gives true; for '<T>(' a parameter list gives false.
    if (next == JSTokenTypes.GT) {

      next = skipCommentsAndWhitespaces(lexer);
      if (next != JSTokenTypes.LPAR) return true;

      return !isParameterListAfterGenericParams(isFlow, lexer);
    }

    return true;
  }

  /**
   * Called just past '(', with balance 1 counting it; true means the contents read as parameters.
   * Non-Flow trace: '(x) =>' reads x, then ')' brings balance to 0, and '=>' is not '<', so true.
   * For '(x)</' the '<' is followed by a div start, so false.
   */
  private static boolean isParameterListAfterGenericParams(boolean isFlow, FlexLexer lexer) throws IOException {
    boolean wasIdentifier = false;
    IElementType next = skipCommentsAndWhitespaces(lexer);
    int balance = 1;

    if (next == JSTokenTypes.LBRACE || next == JSTokenTypes.LBRACKET) {
      if (!isFlow) return false;
      if (next == JSTokenTypes.LBRACKET) return true;
      return isFlowGenericObjectDestructuringLambda(lexer);
    }
    if (next == JSTokenTypes.IDENTIFIER) {
      wasIdentifier = true;
      next = skipCommentsAndWhitespaces(lexer);

      if (next == JSTokenTypes.QUEST) next = skipCommentsAndWhitespaces(lexer);
    }
    if (next == JSTokenTypes.COLON || next == JSTokenTypes.COMMA) return wasIdentifier;

    if (isFlow && next == JSTokenTypes.LPAR) {
      return true;
    } else if (next == JSTokenTypes.RPAR || isFlow) {
      boolean isLt = next == JSTokenTypes.LT;
      if (next == JSTokenTypes.RPAR) --balance;
      next = skipCommentsAndWhitespaces(lexer);

      if (!isFlow) {
        if (next != JSTokenTypes.LT) return true;
        next = skipCommentsAndWhitespaces(lexer);

        return !startsWithDiv(next);
      }
      // A '<' followed by '/' or a regexp token reads as a closing tag, so the parentheses are not
      // parameters.
      if (isLt && startsWithDiv(next)) {
        return false;
      }

      if (next == JSTokenTypes.LT) {
        // go through
      } else {
        while (balance > 0 && next != null) {
          if (next == JSTokenTypes.LPAR) ++balance;
          if (next == JSTokenTypes.RPAR) --balance;
          isLt = next == JSTokenTypes.LT;
          next = skipCommentsAndWhitespaces(lexer);

          if (isLt && startsWithDiv(next)) {
            return false;
          }
        }
      }
      if (next == JSTokenTypes.LT) {
        next = skipCommentsAndWhitespaces(lexer);
        return checkFlowToken(lexer, next);
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  private static boolean startsWithDiv(IElementType next) {
    return next == JSTokenTypes.REGEXP_LITERAL || next == JSTokenTypes.DIV;
  }

  /**
   * Checks for an arrow function with an object destructuring parameter, like {@code ({ x, y } : P) => x + y}
   */
  private static boolean isFlowGenericObjectDestructuringLambda(final FlexLexer lexer) throws IOException {
    // The lexer is just past '{'. Input that ends before the matching '}' gives true, as does any
    // token after it other than ')'. '({x}) =>' gives true and '({x}) y' gives false.
    IElementType next = skipCommentsAndWhitespaces(lexer);
    int balance = 1;

    while (next != null) {
      if (next == JSTokenTypes.LBRACE) ++balance;
      if (next == JSTokenTypes.RBRACE) if (--balance == 0) break;
      next = skipCommentsAndWhitespaces(lexer);
    }
    if (balance != 0) return true;

    next = skipCommentsAndWhitespaces(lexer);
    if (next != JSTokenTypes.RPAR) return true;

    next = skipCommentsAndWhitespaces(lexer);
    return JSTokenTypes.ARROWS.contains(next);
  }

  /**
   * An identifier followed by ',', 'extends' or '>' looks like another type parameter list, so
   * false. A non-identifier is false only when it is a regexp literal.
   */
  private static boolean checkFlowToken(FlexLexer lexer, IElementType next) throws IOException {
    if (next != JSTokenTypes.IDENTIFIER) {
      return next != JSTokenTypes.REGEXP_LITERAL;
    }

    next = skipCommentsAndWhitespaces(lexer);
    return next != JSTokenTypes.COMMA &&
           next != JSTokenTypes.EXTENDS_KEYWORD &&
           next != JSTokenTypes.GT;
  }

  /**
   * The loops in the other checks treat a null result as end of input.
   */
  private static IElementType skipCommentsAndWhitespaces(final FlexLexer lexer) throws IOException {
    IElementType next = lexer.advance();

    while(JSTokenTypes.COMMENTS_AND_WHITESPACES.contains(next)) {
      next = lexer.advance();
    }
    return next;
  }

  /**
   * Returns false without advancing unless the current token is '{'. Otherwise it moves to just
   * past the matching '}' and returns true, or returns false if EOF comes first. For '{ a { b } }'
   * balance goes 1, 2, 1, 0. checkCanceled lets a cancelled progress end a long scan.
   */
  public static boolean advanceBlockStatement(@NotNull Supplier<? extends IElementType> getTokenType,
                                              @NotNull Runnable advanceLexer,
                                              @NotNull BooleanSupplier isEof) {
    if (getTokenType.get() != JSTokenTypes.LBRACE) return false;
    advanceLexer.run();
    int balance = 1;
    while (balance > 0) {
      ProgressManager.checkCanceled();
      if (isEof.getAsBoolean()) return false;
      IElementType tokenType = getTokenType.get();
      if (tokenType == JSTokenTypes.LBRACE) {
        balance++;
      }
      else if (tokenType == JSTokenTypes.RBRACE) {
        balance--;
      }
      advanceLexer.run();
    }
    return true;
  }
}
