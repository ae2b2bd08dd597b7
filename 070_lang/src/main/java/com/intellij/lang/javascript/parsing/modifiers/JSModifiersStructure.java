package com.intellij.lang.javascript.parsing.modifiers;

import com.intellij.lang.PsiBuilder;

import java.util.EnumSet;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * A pattern of modifier tokens that the parser reads before a declaration.
 */
public interface JSModifiersStructure {
  /**
   * What reading modifiers found: whether any token was consumed, and which of the tokens that
   * change how the declaration is read.
   */
  enum JSModifiersParseResult {
    LEXER_ADVANCED,
    ASYNC_FOUND,
    MULT_FOUND,
    GET_SET_FOUND
  }

  /**
   * Whether the current token can start this structure.
   */
  boolean isPossibleLookahead(PsiBuilder builder);

  /**
   * Reads the modifiers without checking what follows them.
   */
  @NotNull EnumSet<JSModifiersParseResult> parseOptimistically(PsiBuilder builder);

  /**
   * Reads the modifiers, keeping only those after which isPossibleLookahead holds.
   */
  @NotNull EnumSet<JSModifiersParseResult> parse(PsiBuilder builder, Predicate<PsiBuilder> isPossibleLookahead);
}
