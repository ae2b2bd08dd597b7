// Stand-in for the host: a reference that offers quick fixes when unresolved.
package com.intellij.codeInspection;

public interface LocalQuickFixProvider {
  LocalQuickFix[] getQuickFixes();
}
