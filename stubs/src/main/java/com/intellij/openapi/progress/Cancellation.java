// Stand-in for the host: cancellation control; here nothing is ever cancelled.
package com.intellij.openapi.progress;

import com.intellij.openapi.util.Computable;

public final class Cancellation {
  private Cancellation() {
  }

  public static <T> T forceNonCancellableSectionInClassInitializer(Computable<T> computable) {
    return computable.compute();
  }
}
