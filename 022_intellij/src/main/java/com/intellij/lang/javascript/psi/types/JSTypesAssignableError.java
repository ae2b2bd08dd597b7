/*
 * Records failed assignability checks in the ProcessingContext passed to the call. Each failure
 * appends one pair, in call order, to a list that is created on the first failure.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The chain of (target, source) type pairs whose assignability check failed, kept in the processing
 * context of one check.
 */
public final class JSTypesAssignableError {
  private static final Key<List<Pair<JSType, JSType>>> ASSIGNABLE_CHAIN_KEY = Key.create("js.types.assignable.chain");

  private JSTypesAssignableError() {
  }

  public static void updateAssignableChain(@NotNull JSType ownType,
                                           @Nullable JSType elementType,
                                           boolean result,
                                           @NotNull ProcessingContext processingContext) {
    // A passing check returns before it touches the context, so a context that only sees passes
    // never gets the key.
    if (result) return;
    List<Pair<JSType, JSType>> chain = processingContext.get(ASSIGNABLE_CHAIN_KEY);
    if (chain == null) {
      chain = new ArrayList<>();
      processingContext.put(ASSIGNABLE_CHAIN_KEY, chain);
    }
    // elementType may be null and is stored as given.
    chain.add(Pair.create(ownType, elementType));
  }
}
