// Stand-in for the host: a Ruby block (do ... end or braces).
package org.jetbrains.plugins.ruby.ruby.lang.psi.iterators;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RCodeBlock extends RPsiElement {
  @Nullable RBlockVariables getBlockVariables();
}
