package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import org.jetbrains.annotations.NotNull;

/**
 * A property of an object destructuring pattern applied to the destructured type: `{a, ...rest} = x`.
 */
public class JSApplyDestructuringPropertyElement extends JSApplyPropertyElement {
  private final @NotNull JSDestructuringProperty myProperty;

  public JSApplyDestructuringPropertyElement(@NotNull JSDestructuringProperty property) {
    super(property.getName());
    myProperty = property;
  }

  public @NotNull JSDestructuringProperty getProperty() {
    return myProperty;
  }
}
