// Stand-in for the host: a Ruby block (do ... end or braces).
package org.jetbrains.plugins.ruby.ruby.lang.psi.iterators;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RCodeBlock extends RPsiElement {
  @Nullable RBlockVariables getBlockVariables();

  /** The block's declared parameters |a, b|; null when it declares none. */
  default @Nullable org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RArgumentList getBlockArguments() {
    return null;
  }

  default @org.jetbrains.annotations.NotNull Scope getScope() {
    return block -> java.util.List.of();
  }

  /** The variable scope of a block. */
  interface Scope {
    /** The implicit numbered parameters (_1, _2, ...) the block uses. */
    @org.jetbrains.annotations.NotNull java.util.List<org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RIdentifier> getImplicitNumberedParameters(
      @org.jetbrains.annotations.NotNull RCodeBlock block);
  }
}
