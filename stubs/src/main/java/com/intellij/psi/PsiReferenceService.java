// Stand-in for the host: finds the references of elements.
package com.intellij.psi;

public class PsiReferenceService {
  /** What the caller looks for among the references. */
  public static class Hints {
  }
}
