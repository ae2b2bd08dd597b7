package com.intellij.lang.typescript.compiler.languageService;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/** One message of a diagnostic's chain: its depth in the chain and its parsed fragments. */
public final class DiagnosticMessageItem {
  private final int myDepth;
  @NotNull private final List<Fragment> myFragments;

  public DiagnosticMessageItem(int depth, @NotNull List<Fragment> fragments) {
    myDepth = depth;
    myFragments = fragments;
  }

  public int getDepth() {
    return myDepth;
  }

  @NotNull
  public List<Fragment> getFragments() {
    return myFragments;
  }
}
