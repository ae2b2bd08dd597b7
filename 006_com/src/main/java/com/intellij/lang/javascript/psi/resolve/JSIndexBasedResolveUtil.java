package com.intellij.lang.javascript.psi.resolve;

/**
 * Resolve steps that go through the symbol indices rather than the tree.
 */
public final class JSIndexBasedResolveUtil {
  private JSIndexBasedResolveUtil() {
  }

  /** Feeds every indexed symbol matching the processor's name into the processor. */
  public static void processAllSymbols(WalkUpResolveProcessor processor) {
    JSReferenceExpressionResolver.processAllSymbols(processor);
  }
}
