// Stand-in for the host: a literal of the unified syntax tree.
package org.jetbrains.uast;

import org.jetbrains.annotations.Nullable;

public interface ULiteralExpression extends UExpression {
  @Nullable Object getValue();

  default boolean isString() {
    return getValue() instanceof String;
  }
}
