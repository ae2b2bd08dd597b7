// Stand-in for the host: one variant a completion contributor produced.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public class CompletionResult {
  private final LookupElement myLookupElement;
  private final PrefixMatcher myPrefixMatcher;
  private final CompletionSorter mySorter;

  public CompletionResult() {
    this(null, null, null);
  }

  public CompletionResult(LookupElement lookupElement, PrefixMatcher prefixMatcher, CompletionSorter sorter) {
    myLookupElement = lookupElement;
    myPrefixMatcher = prefixMatcher;
    mySorter = sorter;
  }

  public LookupElement getLookupElement() {
    return myLookupElement;
  }

  public PrefixMatcher getPrefixMatcher() {
    return myPrefixMatcher;
  }

  public CompletionSorter getSorter() {
    return mySorter;
  }
}
