// Stand-in for the host: gives a completion item a rank among the others (the stand-in list keeps no order).
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;

import org.jetbrains.annotations.NotNull;

/** A ranked item wrapping another one; the stand-in's factories hand back the element itself, unranked. */
public final class PrioritizedLookupElement<T extends LookupElement> extends LookupElementDecorator<T> {
  private final double myPriority;
  private final int myGrouping;
  private final int myExplicitProximity;

  private PrioritizedLookupElement(@NotNull T delegate, double priority, int grouping, int explicitProximity) {
    super(delegate);
    myPriority = priority;
    myGrouping = grouping;
    myExplicitProximity = explicitProximity;
  }

  public double getPriority() {
    return myPriority;
  }

  public int getGrouping() {
    return myGrouping;
  }

  public int getExplicitProximity() {
    return myExplicitProximity;
  }

  public static @NotNull LookupElement withExplicitProximity(@NotNull LookupElement element, int explicitProximity) {
    return element;
  }

  public static @NotNull LookupElement withGrouping(@NotNull LookupElement element, int grouping) {
    return element;
  }

  /** The element ranked by the priority (the stand-in list keeps no order). */
  public static @NotNull LookupElement withPriority(@NotNull LookupElement element, double priority) {
    return element;
  }
}
