// Stand-in for the host: collects completion variants.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

public abstract class CompletionResultSet {
  public abstract void addElement(@NotNull LookupElement element);

  public void addAllElements(@NotNull Iterable<? extends LookupElement> elements) {
    for (LookupElement element : elements) addElement(element);
  }

  public void addLookupAdvertisement(@NotNull String text) {
  }

  /** The same result set matched by another prefix matcher (the stand-in adds every element as it is). */
  public @NotNull CompletionResultSet withPrefixMatcher(@NotNull PrefixMatcher matcher) {
    return this;
  }

  /** Runs the contributors after the current one, handing their results to the consumer; none runs here. */
  public void runRemainingContributors(@NotNull CompletionParameters parameters, @NotNull java.util.function.Consumer<? super CompletionResult> consumer,
                                       boolean stop) {
  }

  /** Runs the contributors after the current one, as above, and stops them adding to this set. */
  public void runRemainingContributors(@NotNull CompletionParameters parameters, @NotNull java.util.function.Consumer<? super CompletionResult> consumer) {
    runRemainingContributors(parameters, consumer, true);
  }

  /** The same result set ordered by the given sorter (the stand-in keeps the order of adding). */
  public @NotNull CompletionResultSet withRelevanceSorter(@NotNull CompletionSorter sorter) {
    return this;
  }

  /** The matcher of the typed prefix; the stand-in adds every element, as a matcher of the empty prefix would. */
  public @NotNull PrefixMatcher getPrefixMatcher() {
    return new PrefixMatcher("") {
      @Override
      public boolean prefixMatches(@NotNull String name) {
        return true;
      }
    };
  }

  /** Keeps the contributors after the current one from adding variants; the stand-in runs none after it anyway. */
  public void stopHere() {
  }

  public void restartCompletionWhenNothingMatches() {
  }

  public void restartCompletionOnAnyPrefixChange() {
  }
}
