package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.registry.Registry;
import org.jetbrains.annotations.NotNull;

/** Shared pieces of the JavaScript completion contributors: ranking of items and the limit on their number. */
public final class JSCompletionUtil {
  private JSCompletionUtil() {
  }

  /** The item ranked by the priority's priority and proximity values. */
  public static @NotNull LookupElement withJSLookupPriority(@NotNull LookupElement element, @NotNull JSLookupPriority priority) {
    return PrioritizedLookupElement.withExplicitProximity(PrioritizedLookupElement.withPriority(element, priority.getPriorityValue()),
                                                          priority.getProximityValue());
  }

  /** How many variants one completion offers at most. */
  public static int getCompletionLimit() {
    return Registry.intValue("ide.completion.variant.limit");
  }

  /** Tells the user that not every variant is shown, and completes again when the prefix changes. */
  public static void handleOverflow(@NotNull CompletionResultSet resultSet) {
    resultSet.restartCompletionOnAnyPrefixChange();
    resultSet.addLookupAdvertisement("Not all variants are shown, please type more letters to see the rest");
  }
}
