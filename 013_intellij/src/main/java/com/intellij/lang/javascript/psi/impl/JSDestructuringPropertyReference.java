package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiReferenceBase;
import org.jetbrains.annotations.NotNull;

/**
 * The reference of a destructuring property ({@code {a} = obj}) to the property it reads from the destructured value.
 */
public abstract class JSDestructuringPropertyReference extends PsiReferenceBase<JSDestructuringProperty> {
  protected JSDestructuringPropertyReference(@NotNull JSDestructuringProperty property, @NotNull TextRange rangeInElement) {
    super(property, rangeInElement);
  }
}
