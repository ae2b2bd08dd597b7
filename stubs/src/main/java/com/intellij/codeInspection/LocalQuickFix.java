// Stand-in for the host: a quick fix of an inspection's problem.
package com.intellij.codeInspection;

public interface LocalQuickFix {
  LocalQuickFix[] EMPTY_ARRAY = new LocalQuickFix[0];
}
