// Stand-in for the host: whether a single completion item is inserted without showing the list.
package com.intellij.codeInsight.lookup;

public enum AutoCompletionPolicy {
  NEVER_AUTOCOMPLETE
}
