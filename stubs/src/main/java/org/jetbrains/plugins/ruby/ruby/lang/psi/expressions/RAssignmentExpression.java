// Stand-in for the host: a Ruby assignment (target = value).
package org.jetbrains.plugins.ruby.ruby.lang.psi.expressions;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RAssignmentExpression extends RPsiElement {
  /** The assigned target, the left side. */
  @Nullable RPsiElement getObject();
}
