// Stand-in for the host: a Ruby literal.
package org.jetbrains.plugins.ruby.ruby.lang.psi.expressions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RLiteral extends RPsiElement {
  @NotNull String getContent();
}
