// Stand-in for the host: an element both models have, possibly changed.
package com.intellij.database.model.delta;

import com.intellij.database.model.basic.BasicElement;
import org.jetbrains.annotations.NotNull;

public class ElementAlteration<E extends BasicElement> extends ElementDelta<E> {
  public ElementAlteration(@NotNull E source, @NotNull E target) {
    super(source, target);
  }

  @Override
  @NotNull
  public E getSourceElement() {
    return super.getSourceElement();
  }

  @Override
  @NotNull
  public E getTargetElement() {
    return super.getTargetElement();
  }

  /** The same alteration seen with the type of the given source element. */
  @SuppressWarnings("unchecked")
  @NotNull
  public <T extends BasicElement> ElementAlteration<T> cast(@NotNull T source) {
    return (ElementAlteration<T>)this;
  }
}
