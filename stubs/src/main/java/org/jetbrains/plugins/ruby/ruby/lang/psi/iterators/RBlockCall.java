// Stand-in for the host: a Ruby call with a block.
package org.jetbrains.plugins.ruby.ruby.lang.psi.iterators;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RBlockCall extends RPsiElement, RPossibleCall {
  @NotNull RPossibleCall getCall();

  @NotNull RCodeBlock getBlock();
}
