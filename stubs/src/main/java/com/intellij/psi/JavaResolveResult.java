// Stand-in for the host: a resolve target in Java code.
package com.intellij.psi;

public interface JavaResolveResult extends ResolveResult {
  JavaResolveResult[] EMPTY_ARRAY = new JavaResolveResult[0];
  JavaResolveResult EMPTY = () -> null;
}
