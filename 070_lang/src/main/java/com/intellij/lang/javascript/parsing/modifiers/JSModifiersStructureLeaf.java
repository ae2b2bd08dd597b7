/*
 * Matches a single modifier token. parseOptimistically consumes the token whenever it matches.
 * parse consumes it only if the caller's predicate accepts what follows, and rewinds otherwise.
 * Any consumed token yields LEXER_ADVANCED, plus a specific flag for async, * and get/set, so
 * callers can tell what was seen.
 */
package com.intellij.lang.javascript.parsing.modifiers;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.psi.tree.IElementType;

import java.util.EnumSet;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public final class JSModifiersStructureLeaf implements JSModifiersStructure {

  private final IElementType myTokenType;
  /**
   * When false, the token is not matched if a line terminator follows it.
   */
  private final boolean myAllowNewlineAfter;

  public JSModifiersStructureLeaf(final IElementType tokenType) {
    this(tokenType, true);
  }

  public JSModifiersStructureLeaf(final IElementType tokenType, final boolean allowNewlineAfter) {
    myTokenType = tokenType;
    myAllowNewlineAfter = allowNewlineAfter;
  }

  @Override
  public @NotNull EnumSet<JSModifiersParseResult> parseOptimistically(final PsiBuilder builder) {
    if (isPossibleLookahead(builder)) {
      builder.advanceLexer();
      return getResultForToken();
    }

    return EnumSet.noneOf(JSModifiersParseResult.class);
  }

  @Override
  public @NotNull EnumSet<JSModifiersParseResult> parse(final PsiBuilder builder, final Predicate<PsiBuilder> isPossibleLookahead) {
    // Example: with a predicate accepting an identifier next, "get foo" consumes get, while "get("
    // rewinds and leaves get unconsumed.
    if (isPossibleLookahead(builder)) {
      final PsiBuilder.Marker temp = builder.mark();

      builder.advanceLexer();
      if (isPossibleLookahead.test(builder)) {
        temp.drop();
        return getResultForToken();
      }
      temp.rollbackTo();
    }

    return EnumSet.noneOf(JSModifiersParseResult.class);
  }

  /**
   * Any other token type yields only LEXER_ADVANCED.
   */
  private @NotNull EnumSet<JSModifiersParseResult> getResultForToken() {
    final JSModifiersParseResult resultForToken =
      myTokenType == JSTokenTypes.ASYNC_KEYWORD
      ? JSModifiersParseResult.ASYNC_FOUND
      : myTokenType == JSTokenTypes.MULT
        ? JSModifiersParseResult.MULT_FOUND
        : (myTokenType == JSTokenTypes.GET_KEYWORD || myTokenType == JSTokenTypes.SET_KEYWORD)
          ? JSModifiersParseResult.GET_SET_FOUND
          : null;

    return resultForToken != null
           ? EnumSet.of(resultForToken, JSModifiersParseResult.LEXER_ADVANCED)
           : EnumSet.of(JSModifiersParseResult.LEXER_ADVANCED);
  }

  @Override
  public boolean isPossibleLookahead(final PsiBuilder builder) {
    // The linefeed check looks at raw tokens after the current one; it is skipped entirely when
    // newlines are allowed.
    return (myAllowNewlineAfter || !JavaScriptParserBase.hasSemanticLinefeedAfter(builder)) && builder.getTokenType() == myTokenType;
  }
}
