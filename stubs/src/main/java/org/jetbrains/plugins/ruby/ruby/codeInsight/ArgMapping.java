// Stand-in for the host: the Ruby engine's mapping of call arguments to parameters.
package org.jetbrains.plugins.ruby.ruby.codeInsight;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.assoc.RAssoc;

public final class ArgMapping {
  private ArgMapping() {
  }

  /** How a call argument passes its value: as it is, splatted, as a key/value pair, forwarded or as a block (&blk). */
  public enum IncomingType {
    NONE, ARRAY_TO_ARG, HASH_TO_ARG, ASSOC, FORWARDING, BLOCK
  }

  /** A key/value pair is ASSOC; the stand-in PSI has no splats, so anything else passes as it is. */
  public static @NotNull IncomingType getIncomingType(@Nullable PsiElement argument) {
    return argument instanceof RAssoc ? IncomingType.ASSOC : IncomingType.NONE;
  }
}
