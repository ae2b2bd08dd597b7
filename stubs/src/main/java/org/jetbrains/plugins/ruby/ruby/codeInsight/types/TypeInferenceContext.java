// Stand-in for the host: the Ruby type engine's inference (infers nothing here).
package org.jetbrains.plugins.ruby.ruby.codeInsight.types;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public final class TypeInferenceContext {
  private static final RType UNKNOWN = new RType() { };

  private TypeInferenceContext() {
  }

  public static @NotNull RType getCachedOrComputeType(@NotNull RPsiElement element) {
    return UNKNOWN;
  }
}
