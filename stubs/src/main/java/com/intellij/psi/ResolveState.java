// Stand-in for the host: state handed through declaration processing.
package com.intellij.psi;

public class ResolveState {
  private static final ResolveState ourInitial = new ResolveState();

  public static ResolveState initial() {
    return ourInitial;
  }
}
