/*
 * Decides by token lookahead whether the builder is at an arrow function expression or an arrow
 * function type, without building any tree. Each public is* method sets a marker, runs the
 * matching check* method and rolls back, so the token position is unchanged; the check* methods
 * consume tokens and leave restoring to the caller. Parameter lists are scanned token by token,
 * with nested brackets skipped through the shared PARENS map. A verdict comes either from a
 * decisive token inside the list, such as `?:` or a comma followed by `=`, or from whether an
 * arrow token follows the closing parenthesis and optional return type.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ThreeState;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSArrowFunctionDetector {

  /**
   * Shared singleton; the constructor is private and all state is static, so one instance serves
   * every caller.
   */
  public static final JSArrowFunctionDetector INSTANCE = new JSArrowFunctionDetector();

  /**
   * Maps each opening bracket token to its closing token; keys start a nested skip and values
   * detect a stray closer. It is filled once in the static block and only read afterwards.
   */
  private static final Map<IElementType, IElementType> PARENS =  new HashMap<>();

  static {
    PARENS.put(JSTokenTypes.LPAR, JSTokenTypes.RPAR);
    PARENS.put(JSTokenTypes.LBRACE, JSTokenTypes.RBRACE);
    PARENS.put(JSTokenTypes.LBRACKET, JSTokenTypes.RBRACKET);
  }

  private JSArrowFunctionDetector() {
  }

  public boolean isArrowFunctionExpression(@NotNull PsiBuilder b, @NotNull FunctionParser<?> functionParser) {
    PsiBuilder.Marker m = b.mark();
    boolean res = checkArrowFunctionExpression(b, functionParser);
    m.rollbackTo();
    return res;
  }

  public boolean checkArrowFunctionExpression(@NotNull PsiBuilder b, @NotNull FunctionParser<?> functionParser) {
    // Leading type parameters such as `<T>` are skipped first, so `<T>(x) => x` is judged by its
    // parenthesised list.
    skipAngleBrackets(b);
    if (b.getTokenType() != JSTokenTypes.LPAR) return false;

    // We have open par
    IElementType secondToken = b.lookAhead(1);
    // Definitely no arrow function here
    if (!functionParser.isValidFirstParameterStart(secondToken)){
      return false;
    }

    b.advanceLexer();

    // Each parameter is examined by checkCommaSeparatedListElement; a YES or NO ends the whole
    // check, while UNSURE stops at the next comma or `)` and the loop continues from there.
    if (secondToken != JSTokenTypes.RPAR) { //skip parameters

      while (true) {
        if (b.eof()) break;

        final IElementType tokenType = b.getTokenType();
        if (tokenType == JSTokenTypes.RPAR) {
          b.advanceLexer();
          break;
        } else if (tokenType == JSTokenTypes.COMMA) {
          // A comma directly followed by `=` is taken as conclusive evidence of an arrow parameter
          // list.
          if (b.lookAhead(1) == JSTokenTypes.EQ) {
            return true;
          }
          b.advanceLexer();

        }
        final ThreeState result = checkCommaSeparatedListElement(b, functionParser);
        if (result != ThreeState.UNSURE) {
          return result.toBoolean();
        }
      }
    }
    else { // '()' followed by ':' up to this point is definitely an arrow function
      b.advanceLexer();
      if (b.getTokenType() == JSTokenTypes.COLON) return true;
    }

    // Try to find arrow
    final Boolean prev = b.getUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING);
    try {
      b.putUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING, true);
      if (b.getTokenType() == JSTokenTypes.COLON) {
        // A colon after the list starts a return type; if it fails to parse, this is not an arrow.
        // On success the builder sits past the type, so the arrow test below sees the following
        // token.
        if (!functionParser.myJavaScriptParser.getTypeParser().tryParseArrowFunctionReturnType()) {
          return false;
        }
      }
    }
    finally {
      b.putUserData(ExpressionParser.PROHIBIT_TOKEN_REMAPPING, prev);
    }

    // Final verdict, e.g. `(a, b) => a` arrives here positioned on `=>`.
    return JSTokenTypes.ARROWS.contains(b.getTokenType());
  }

  @NotNull
  private ThreeState checkCommaSeparatedListElement(@NotNull PsiBuilder b, @NotNull FunctionParser<?> functionParser) {
    boolean foundEqualBeforeEndOfParameter = false;
    boolean foundColonBeforeEndOfParameter = false;

    while (!b.eof()) {
      IElementType tokenType = b.getTokenType();
      if (PARENS.containsKey(tokenType)) {
        if (!skipParentheses(b)) return ThreeState.NO;
        continue;
      } else if (tokenType == JSTokenTypes.COMMA || tokenType == JSTokenTypes.RPAR) {
        break; // parameter list done
      } else if (foundEqualBeforeEndOfParameter) { // we are in initializer
        b.advanceLexer();
        continue;
      }

      if (tokenType == JSTokenTypes.EQ) {
        foundEqualBeforeEndOfParameter = true;
      } else if (tokenType == JSTokenTypes.QUEST) {
        // Otherwise a `?` is read as a conditional operator, which rules out a parameter list
        // unless a colon was already seen and the dialect supports colon type casts.
        IElementType nextToken = b.lookAhead(1);

        // `?` followed by `:`, `=`, `,` or `)` marks an optional parameter such as `(a?: number)`
        // or `(a?)`.
        if (nextToken == JSTokenTypes.COLON ||
            nextToken == JSTokenTypes.EQ ||
            nextToken == JSTokenTypes.COMMA ||
            nextToken == JSTokenTypes.RPAR) {

          return ThreeState.YES;
        }
        else if (!foundColonBeforeEndOfParameter || !functionParser.supportsColonTypeCast()) {
          // here no arrow is found in parameterList at all
          return ThreeState.NO;
        }
      }
      else if (tokenType == JSTokenTypes.COLON) {
        // Without colon type-cast support a colon here can only be a parameter annotation like
        // `(a: T)`; with it, the colon is only remembered and scanning continues.
        if (!functionParser.supportsColonTypeCast()) {
          return ThreeState.YES;
        }
        foundColonBeforeEndOfParameter = true;
      }

      b.advanceLexer();
    }
    return ThreeState.UNSURE;
  }

  public boolean isArrowFunctionType(@NotNull PsiBuilder b, @NotNull FunctionParser<?> functionParser) {
    PsiBuilder.Marker m = b.mark();
    boolean res = checkArrowFunctionType(b, functionParser);
    m.rollbackTo();
    return res;
  }

  /**
   * Unlike the expression check, a leading `<` counts as an arrow function type at once, and a
   * top-level `|` or `&` inside the parentheses means a parenthesised union or intersection rather
   * than parameters.
   */
  public boolean checkArrowFunctionType(@NotNull PsiBuilder b, @NotNull FunctionParser<?> functionParser) {
    if (b.getTokenType() == JSTokenTypes.LT) return true;

    if (b.getTokenType() != JSTokenTypes.LPAR) return false;
    // We have open par
    IElementType nextToken = b.lookAhead(1);

    // Definitely no arrow function here
    if (!functionParser.isValidFirstParameterStart(nextToken)) {
      return false;
    }

    b.advanceLexer();

    while (true) {
      if (b.eof()) break;

      IElementType tokenType = b.getTokenType();
      if (tokenType == JSTokenTypes.RPAR) {
        b.advanceLexer();
        break;
      } else if (tokenType == JSTokenTypes.OR || tokenType == JSTokenTypes.AND) {
        return false; // union or intersection type
      }
      else if (tokenType == JSTokenTypes.LBRACE) {
        // Both UNSURE (end of input or a mismatched closer) and YES reject; on NO the builder
        // still stands on the closing brace, which the advance below consumes.
        ThreeState isUnionOrIntersection = skipAndCheckUnionOrIntersection(b);
        if (isUnionOrIntersection == ThreeState.UNSURE) return false;
        if (isUnionOrIntersection == ThreeState.YES) return false; // union type
      }
      else if (PARENS.containsKey(tokenType)) {
        if (!skipParentheses(b))return false;
        continue;
      }
      else if (tokenType == JSTokenTypes.QUEST) {
        if (b.lookAhead(1) == JSTokenTypes.COLON) return true;
      }
      else if (tokenType == JSTokenTypes.COMMA) {
        if (b.lookAhead(1) == JSTokenTypes.EQ) return true;
      }
      b.advanceLexer();
    }

    return JSTokenTypes.ARROWS.contains(b.getTokenType());
  }

  /**
   * Tracks `<`/`>` depth from the first `<` and stops just past the matching `>`; for `<T>` the
   * balance goes 1 to 0 at `>`. At end of input it simply returns.
   */
  private void skipAngleBrackets(@NotNull PsiBuilder b) {
    if (b.getTokenType() == JSTokenTypes.LT) {
      b.advanceLexer();
      int balance = 1;
      while (true) {
        if (b.eof()) return;

        IElementType tokenType = b.getTokenType();
        if (tokenType == JSTokenTypes.LT) {
          balance++;
        } else if (tokenType == JSTokenTypes.GT) {
          balance--;
        }

        b.advanceLexer();
        if (balance == 0) {
          break;
        }
      }
    }
  }

  /**
   * Skips a balanced group from its opener, recursing into nested groups, and leaves the builder
   * just past the matching closer. Returns false at end of input or on a closer of the wrong kind,
   * as in `(]`.
   */
  private boolean skipParentheses(@NotNull PsiBuilder b) {
    IElementType leftBracket = b.getTokenType();
    IElementType rightBracket = PARENS.get(leftBracket);
    b.advanceLexer();
    while (true) {
      if (b.eof()) return false;

      IElementType tokenType = b.getTokenType();
      if (tokenType == rightBracket) {
        b.advanceLexer();
        break;
      }
      // invalid right bracket
      if (PARENS.containsValue(tokenType)) return false;
      if (PARENS.containsKey(tokenType)) {
        if (!skipParentheses(b)) return false;
        continue;
      }
      b.advanceLexer();
    }
    return true;
  }

  @NotNull
  private ThreeState skipAndCheckUnionOrIntersection(@NotNull PsiBuilder b) {
    IElementType leftBracket = b.getTokenType();
    boolean isUnionOrIntersection = false;
    IElementType rightBracket = PARENS.get(leftBracket);
    b.advanceLexer();
    while (true) {
      if (b.eof()) return ThreeState.UNSURE;

      IElementType tokenType = b.getTokenType();
      if (tokenType == rightBracket) {
        return ThreeState.fromBoolean(isUnionOrIntersection);
      }
      else if (PARENS.containsValue(tokenType)) {
        return ThreeState.UNSURE;
      }
      else if (tokenType == JSTokenTypes.OR || tokenType == JSTokenTypes.AND) {
        isUnionOrIntersection = true;
      }

      if (PARENS.containsKey(tokenType)) {
        ThreeState isUnionOrIntersectionInner = skipAndCheckUnionOrIntersection(b);
        if (isUnionOrIntersectionInner == ThreeState.UNSURE) return ThreeState.UNSURE;
        isUnionOrIntersection |= isUnionOrIntersectionInner == ThreeState.YES;
      }

      // This also steps past a nested group's closer, since the recursive call leaves the builder
      // on it.
      b.advanceLexer();
    }
  }
}
