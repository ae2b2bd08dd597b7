/*
 * Matches a sequence of modifier structures in a fixed order, where each element may be absent.
 * parseOptimistically consumes greedily. parse consumes an element only when a later element or
 * the caller's predicate can follow it, moving a marker forward at each commit so a failure
 * rewinds only past the last committed point.
 */
package com.intellij.lang.javascript.parsing.modifiers;

import com.intellij.lang.PsiBuilder;

import java.util.EnumSet;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import static com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructure.JSModifiersParseResult.LEXER_ADVANCED;
import static java.util.EnumSet.noneOf;

public class JSOrderedModifiersStructure extends JSCompositeModifiersStructure {
  public JSOrderedModifiersStructure(JSModifiersStructure... elements) {
    super(elements);
  }

  @Override
  public @NotNull EnumSet<JSModifiersParseResult> parseOptimistically(final PsiBuilder builder) {
    EnumSet<JSModifiersParseResult> result = noneOf(JSModifiersParseResult.class);
    int i = 0;

    // i advances only when the current element consumes nothing, so an element can match
    // repeatedly. With leaves [async, *] and input "async async *", both asyncs are consumed, then
    // *, and the loop ends at i == 2. Results are merged in an EnumSet, so repeated flags
    // collapse.
    while (i < myElements.length) {
      final EnumSet<JSModifiersParseResult> elementResult = myElements[i].parseOptimistically(builder);

      if (elementResult.contains(LEXER_ADVANCED)) {
        result.addAll(elementResult);
      }
      else {
        i++;
      }
    }

    return result;
  }

  @Override
  public @NotNull EnumSet<JSModifiersParseResult> parse(final PsiBuilder builder, final Predicate<PsiBuilder> isPossibleLookahead) {
    EnumSet<JSModifiersParseResult> results = noneOf(JSModifiersParseResult.class);

    PsiBuilder.Marker temp;
    EnumSet<JSModifiersParseResult> resultsBeforeMarker = noneOf(JSModifiersParseResult.class);
    temp = builder.mark();

    // Each element is tried once, in array order.
    for (int i = 0; i < myElements.length; i++) {
      EnumSet<JSModifiersParseResult> elementResults = myElements[i].parse(builder, isPossibleLookahead);

      if (elementResults.contains(LEXER_ADVANCED)) {
        int j;
        // After an element consumes, a later element that could start at the current token makes
        // this a commit point. Results before the commit are saved, and the marker moves past the
        // consumed tokens.
        for (j = i + 1; j < myElements.length; j++) {
          if (myElements[j].isPossibleLookahead(builder)) {
            resultsBeforeMarker = results.clone();
            results.addAll(elementResults);
            temp.drop();
            temp = builder.mark();
            break;
          }
        }
        // no later element can follow this one
        if (j >= myElements.length) {
          // The predicate check rewinds to the marker of the last commit, or to the start if there
          // was none.
          results.addAll(elementResults);
          return successOrRollback(builder, isPossibleLookahead, temp, resultsBeforeMarker, results);
        }
      }
    }

    // The loop ended without reaching the final-element branch, so the marker is dropped and the
    // committed tokens stay consumed.
    temp.drop();
    return results;
  }
}
