/*
 * Base for modifier structures built from child structures. A composite can start wherever any
 * child can start. successOrRollback lets subclasses commit or undo a parse through a marker,
 * depending on whether the caller's predicate accepts the token that follows the consumed
 * modifiers.
 */
package com.intellij.lang.javascript.parsing.modifiers;

import com.intellij.lang.PsiBuilder;
import com.intellij.util.containers.ContainerUtil;

import java.util.EnumSet;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public abstract class JSCompositeModifiersStructure implements JSModifiersStructure {

  protected final JSModifiersStructure[] myElements;

  public JSCompositeModifiersStructure(JSModifiersStructure... elements) {
    myElements = elements;
  }

  @Override
  public boolean isPossibleLookahead(PsiBuilder builder) {
    return ContainerUtil.exists(myElements, e -> e.isPossibleLookahead(builder));
  }

  /**
   * If the predicate accepts the current token, the marker is dropped and the tokens consumed
   * since it stay consumed, with result returned. Otherwise the builder rewinds to the marker and
   * resultBeforeMarker is returned, so the result never reports tokens that were undone.
   */
  protected @NotNull EnumSet<JSModifiersParseResult> successOrRollback(@NotNull PsiBuilder builder,
                                                                       @NotNull Predicate<PsiBuilder> isPossibleLookahead,
                                                                       @NotNull PsiBuilder.Marker currentMarker,
                                                                       @NotNull EnumSet<JSModifiersParseResult> resultBeforeMarker,
                                                                       @NotNull EnumSet<JSModifiersParseResult> result) {
    if (isPossibleLookahead.test(builder)) {
      currentMarker.drop();
      return result;
    }
    else {
      currentMarker.rollbackTo();
      return resultBeforeMarker;
    }
  }
}
