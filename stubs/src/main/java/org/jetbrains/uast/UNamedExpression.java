// Stand-in for the host: a named argument of an annotation in the unified syntax tree.
package org.jetbrains.uast;

import org.jetbrains.annotations.Nullable;

public interface UNamedExpression extends UExpression {
  /** The parameter's name; null where the value is given without one (the "value" parameter). */
  @Nullable String getName();
}
