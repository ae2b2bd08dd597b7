// Stand-in for the host: the completion popup shown in an editor.
package com.intellij.codeInsight.lookup;

public interface LookupEx {
  /** Whether the popup offers code completion (not another kind of choice). */
  boolean isCompletion();
}
