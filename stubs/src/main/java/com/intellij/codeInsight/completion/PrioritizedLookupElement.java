// Stand-in for the host: gives a completion item a rank among the others (the stand-in list keeps no order).
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

public final class PrioritizedLookupElement {
  private PrioritizedLookupElement() {
  }

  public static @NotNull LookupElement withExplicitProximity(@NotNull LookupElement element, int explicitProximity) {
    return element;
  }

  /** The element ranked by the priority (the stand-in list keeps no order). */
  public static @NotNull LookupElement withPriority(@NotNull LookupElement element, double priority) {
    return element;
  }
}
