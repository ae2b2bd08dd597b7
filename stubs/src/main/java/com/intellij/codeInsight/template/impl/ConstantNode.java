// Stand-in for the host: a live-template variable preset to fixed text.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import org.jetbrains.annotations.NotNull;

public class ConstantNode extends Expression {
  private final String myValue;

  public ConstantNode(@NotNull String value) {
    myValue = value;
  }

  @Override
  public String toString() {
    return myValue;
  }
}
