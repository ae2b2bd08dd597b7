/*
 * Decides, by looking ahead over PsiBuilder tokens, whether the current position starts an arrow
 * function expression or an arrow function type. The check* methods consume tokens as they scan.
 * The is* wrappers mark the position, run the matching check*, and roll back, so the caller's
 * position is unchanged. A parameter list is judged one element at a time; each element yields
 * YES, NO or UNSURE, and the scan moves to the next element until one of them decides. Bracket
 * skipping is driven by the shared PARENS and GENERIC_PARENS tables.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ThreeState;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import static com.intellij.lang.javascript.JSTokenTypes.*;

public final class JSArrowFunctionDetector {

  /**
   * Shared instance; the class keeps no per-call state, so one instance serves every builder.
   */
  public static final JSArrowFunctionDetector INSTANCE = new JSArrowFunctionDetector();

  private JSArrowFunctionDetector() {
  }

  public boolean isArrowFunctionExpression(@NotNull PsiBuilder builder, @NotNull FunctionParser<?> parser) {
    PsiBuilder.Marker marker = builder.mark();
    boolean result = checkArrowFunctionExpression(builder, parser);
    // The rollback is required because the check advances the lexer; without it the caller would
    // resume parsing mid-expression.
    marker.rollbackTo();
    return result;
  }

  /**
   * Consumes tokens. It skips leading type parameters, requires '(', and checks each parameter
   * until one is decisive. It then lets an optional ': ReturnType' follow and expects an arrow
   * token. Example "(a, b) =>": a gives UNSURE at the comma, the comma is skipped, b gives UNSURE
   * at ')', ')' is consumed, then '=>' is in ARROWS, so the result is true.
   */
  public boolean checkArrowFunctionExpression(@NotNull PsiBuilder builder, @NotNull FunctionParser<?> parser) {
    skipAngleBrackets(builder);
    if (builder.getTokenType() != LPAR) {
      return false;
    }
    IElementType next = builder.lookAhead(1);
    if (!parser.isValidFirstParameterStart(next)) {
      return false;
    }
    builder.advanceLexer();
    if (next != RPAR) {
      // check parameters list
      do {
        if (builder.eof()) {
          break;
        }
        IElementType tokenType = builder.getTokenType();
        if (tokenType == RPAR) {
          builder.advanceLexer();
          break;
        }
        if (tokenType == COMMA) {
          if (builder.lookAhead(1) == EQ) {
            // this is exception to the rule - { for x=(x=1, x
            return true;
          }
          builder.advanceLexer();
        }
        // UNSURE means the element ended at ',' or ')' (or eof) without deciding, so the loop
        // handles that token next.
        ThreeState subResult = checkCommaSeparatedListElement(builder, parser);
        if (subResult != ThreeState.UNSURE) {
          return subResult.toBoolean();
        }
      }
      while (true);
    }
    else {
      builder.advanceLexer();
      // "():" can only be an empty parameter list followed by a return type, so the type is
      // accepted without parsing it.
      if (builder.getTokenType() == COLON) {
        return true;
      }
    }
    // The previous value is saved so the finally block restores it even on the early return false
    // inside the try.
    Boolean data = builder.getUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING);
    try {
      builder.putUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING, true);
      if (builder.getTokenType() == COLON) {
        //noinspection RedundantIfStatement
        if (!parser.myJavaScriptParser.getTypeParser().tryParseArrowFunctionReturnType()) {
          return false;
        }
      }
    }
    finally {
      builder.putUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING, data);
    }
    return JSTokenTypes.ARROWS.contains(builder.getTokenType());
  }

  /**
   * Classifies one parameter. It returns YES on an '@', on a '?' followed by ':', '=', ',' or ')',
   * or on a ':' when colon casts are unsupported. It returns NO on a token that cannot start a
   * parameter name, or on an unbalanced bracket. It returns UNSURE when it reaches ',' or ')'
   * undecided. Everything after '=' is skipped as a default value.
   */
  @NotNull
  private ThreeState checkCommaSeparatedListElement(@NotNull PsiBuilder builder, @NotNull FunctionParser<?> parser) {
    boolean seenEquals = false;
    boolean seenTypeColon = false;
    while (!builder.eof()) {
      IElementType tokenType = builder.getTokenType();
      if (PARENS.containsKey(tokenType)) {
        if (!skipParentheses(builder, PARENS)) {
          return ThreeState.NO;
        }
        continue;
      }
      // Inside a type annotation '<' opens type arguments, so GENERIC_PARENS is used to let '>'
      // close them.
      if (seenTypeColon && tokenType == LT) {
        if (!skipParentheses(builder, GENERIC_PARENS)) {
          return ThreeState.NO;
        }
        continue;
      }
      if (tokenType == COMMA || tokenType == RPAR) {
        break;
      }
      if (seenEquals) {
        builder.advanceLexer();
        continue;
      }
      else if (tokenType == EQ) {
        seenEquals = true;
      }
      else if (tokenType == QUEST) {
        IElementType lookahead = builder.lookAhead(1);
        if (lookahead == COLON || lookahead == EQ || lookahead == COMMA || lookahead == RPAR) {
          return ThreeState.YES;
        }
        else if (!(seenTypeColon && parser.supportsColonTypeCast())) {
          return ThreeState.NO;
        }
      }
      else if (tokenType == COLON) {
        if (!parser.supportsColonTypeCast()) {
          return ThreeState.YES;
        }
        else {
          seenTypeColon = true;
        }
      }
      else if (!seenTypeColon && tokenType == AT) {
        return ThreeState.YES;
      }
      else if (!seenTypeColon && tokenType != DOT_DOT_DOT && !JSKeywordSets.IDENTIFIER_NAMES.contains(tokenType)) {
        return ThreeState.NO;
      }
      builder.advanceLexer();
    }
    return ThreeState.UNSURE;
  }

  /**
   * Same mark-and-rollback wrapper as isArrowFunctionExpression.
   */
  public boolean isArrowFunctionType(@NotNull PsiBuilder builder, @NotNull FunctionParser<?> parser) {
    PsiBuilder.Marker marker = builder.mark();
    boolean result = checkArrowFunctionType(builder, parser);
    marker.rollbackTo();
    return result;
  }

  /**
   * Returns true at once for '<', "()" or "(...". Otherwise it reads identifiers or a
   * destructuring pattern and decides by the next token. "(a) =>" gives true, while "(a)" followed
   * by anything else is a parenthesized type and gives false.
   */
  public boolean checkArrowFunctionType(@NotNull PsiBuilder builder, @NotNull FunctionParser<?> parser) {
    if (builder.getTokenType() == LT) {
      return true;
    }
    if (builder.getTokenType() != LPAR) {
      return false;
    }
    IElementType next = builder.lookAhead(1);
    if (!parser.isValidFirstParameterStart(next)) {
      return false;
    }
    if (next == RPAR || next == DOT_DOT_DOT) {
      return true;
    }
    builder.advanceLexer();
    boolean foundParameter = false;
    while (!builder.eof() && parser.myJavaScriptParser.isIdentifierName(builder.getTokenType())) {
      builder.advanceLexer();
      foundParameter = true;
    }
    // A brace or bracket group counts as a destructuring parameter only when it holds no '|' or
    // '&'. On NO the builder rests on the closer, which the next advance steps past.
    if (builder.getTokenType() == LBRACE || builder.getTokenType() == LBRACKET) {
      ThreeState state = skipAndCheckUnionOrIntersection(builder);
      if (state == ThreeState.NO) {
        builder.advanceLexer();
        foundParameter = true;
      }
    }
    if (!foundParameter) {
      return false;
    }
    next = builder.getTokenType();
    if (next == COLON || next == COMMA || next == QUEST || next == EQ) {
      return true;
    }
    else if (next != RPAR) {
      return false;
    }
    else {
      builder.advanceLexer();
      // (a) => a
      return JSTokenTypes.ARROWS.contains(builder.getTokenType());
    }
  }

  /**
   * Skips a balanced <...> run, returning early at eof. Example "<T, U<V>>(": balance goes 1, 2,
   * 1, 0, and the scan stops on '('.
   */
  private void skipAngleBrackets(@NotNull PsiBuilder builder) {
    if (builder.getTokenType() == LT) {
      int balance = 1;
      builder.advanceLexer();
      do {
        if (builder.eof()) {
          return;
        }
        IElementType tokenType = builder.getTokenType();
        if (tokenType == LT) {
          balance++;
        }
        else if (tokenType == GT) {
          balance--;
        }
        builder.advanceLexer();
      }
      while (balance != 0);
    }
  }

  /**
   * Uses a stack of openers. It returns true with the builder just past the matching closer, and
   * false at eof or on a closer that does not match. Example "(a]": ']' is not the expected ')',
   * so the result is false.
   */
  private boolean skipParentheses(@NotNull PsiBuilder builder, @NotNull Map<IElementType, IElementType> parens) {
    Deque<IElementType> leftParens = new ArrayDeque<>();
    IElementType firstToken = builder.getTokenType();
    assert parens.containsKey(firstToken);
    leftParens.push(firstToken);
    builder.advanceLexer();

    while (!builder.eof()) {
      IElementType tokenType = builder.getTokenType();
      if (tokenType == parens.get(leftParens.peek())) {
        leftParens.pop();
      }
      else if (parens.containsValue(tokenType)) {
        return false;
      }
      else if (parens.containsKey(tokenType)) {
        leftParens.push(tokenType);
    }
      builder.advanceLexer();
      if (leftParens.isEmpty())
        return true;
    }
    return false;
  }

  @NotNull
  private ThreeState skipAndCheckUnionOrIntersection(@NotNull PsiBuilder builder) {
    IElementType lpar = builder.getTokenType();
    IElementType rpar = PARENS.get(lpar);
    boolean hasUnionOrIntersection = false;

    builder.advanceLexer();
    while (!builder.eof()) {
      IElementType tokenType = builder.getTokenType();
      if (tokenType == rpar) {
        return ThreeState.fromBoolean(hasUnionOrIntersection);
      }
      if (PARENS.containsValue(tokenType)) {
        return ThreeState.UNSURE;
      }
      if (tokenType == OR || tokenType == AND) {
        hasUnionOrIntersection = true;
      }
      if (PARENS.containsKey(tokenType)) {
        ThreeState isUnionOrIntersectionInner = skipAndCheckUnionOrIntersection(builder);
        if (isUnionOrIntersectionInner == ThreeState.UNSURE) {
          return ThreeState.UNSURE;
        }
        hasUnionOrIntersection |= isUnionOrIntersectionInner == ThreeState.YES;
      }
      // After a nested call the builder sits on the inner closer; this step moves past it.
      builder.advanceLexer();
    }
    return ThreeState.UNSURE;
  }

  /**
   * Maps each opening bracket token to its closer; the pairs include LBRACE_OR with OR_RBRACE.
   */
  private static final Map<IElementType, IElementType> PARENS = new HashMap<>();
  private static final Map<IElementType, IElementType> GENERIC_PARENS;

  static {
    PARENS.put(LPAR, RPAR);
    PARENS.put(LBRACE, RBRACE);
    PARENS.put(LBRACKET, RBRACKET);
    PARENS.put(LBRACE_OR, OR_RBRACE);
    GENERIC_PARENS = new HashMap<>();
    GENERIC_PARENS.put(LT, GT);
    // Adds LT to GT on top of PARENS, so '<' is only treated as a bracket where this map is
    // passed.
    GENERIC_PARENS.putAll(PARENS);
  }
}
