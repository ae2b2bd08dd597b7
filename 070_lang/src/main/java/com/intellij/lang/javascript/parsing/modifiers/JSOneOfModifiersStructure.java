/*
 * Matches one modifier out of several token types. Each type is wrapped in a leaf sharing the same
 * newline setting. Children are tried in array order, and the first one that consumes a token
 * decides the result.
 */
package com.intellij.lang.javascript.parsing.modifiers;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;

import java.util.EnumSet;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import static com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructure.JSModifiersParseResult.LEXER_ADVANCED;
import static java.util.EnumSet.noneOf;

public class JSOneOfModifiersStructure extends JSCompositeModifiersStructure {

  public JSOneOfModifiersStructure(final IElementType... elements) {
    this(true, elements);
  }

  public JSOneOfModifiersStructure(final boolean allowNewlineAfter, final IElementType... elements) {
    super(ContainerUtil.map2Array(elements, JSModifiersStructure.class, element -> new JSModifiersStructureLeaf(element, allowNewlineAfter)));
  }

  @Override
  public @NotNull EnumSet<JSModifiersParseResult> parseOptimistically(final PsiBuilder builder) {
    // Earlier elements take precedence; the first result containing LEXER_ADVANCED is returned as
    // is, and later elements are not tried.
    for (JSModifiersStructure element : myElements) {
      EnumSet<JSModifiersParseResult> results = element.parseOptimistically(builder);

      if (results.contains(LEXER_ADVANCED)) {
        return results;
      }
    }

    return noneOf(JSModifiersParseResult.class);
  }

  @Override
  public @NotNull EnumSet<JSModifiersParseResult> parse(final PsiBuilder builder, final Predicate<PsiBuilder> isPossibleLookahead) {
    // The marker is set before any child runs. If the advancing child's result is rejected by the
    // predicate, the builder rewinds here and an empty set is returned.
    PsiBuilder.Marker temp = builder.mark();

    for (JSModifiersStructure element : myElements) {
      EnumSet<JSModifiersParseResult> results = element.parse(builder, isPossibleLookahead);

      if (results.contains(LEXER_ADVANCED)) {
        return successOrRollback(builder, isPossibleLookahead, temp, noneOf(JSModifiersParseResult.class), results);
      }
    }

    // No child consumed a token, so nothing is kept.
    temp.rollbackTo();
    return noneOf(JSModifiersParseResult.class);
  }
}
