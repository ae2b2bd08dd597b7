// Stand-in for the host: a completion item with a rank among the others.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;

import org.jetbrains.annotations.NotNull;

public final class PrioritizedLookupElement<T extends LookupElement> extends LookupElementDecorator<T> {
  private final int myExplicitProximity;

  private PrioritizedLookupElement(@NotNull T delegate, int explicitProximity) {
    super(delegate);
    myExplicitProximity = explicitProximity;
  }

  public int getExplicitProximity() {
    return myExplicitProximity;
  }

  public static @NotNull LookupElement withExplicitProximity(@NotNull LookupElement element, int explicitProximity) {
    return new PrioritizedLookupElement<>(element, explicitProximity);
  }
}
