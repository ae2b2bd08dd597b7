// Stand-in for the host: a ${...} expression of Thymeleaf.
package com.intellij.thymeleaf.lang.psi;

import org.jetbrains.annotations.Nullable;

public interface ThymesOgnlExpression extends ThymesElExpression {
  @Nullable ThymesElExpression getElExpression();
}
