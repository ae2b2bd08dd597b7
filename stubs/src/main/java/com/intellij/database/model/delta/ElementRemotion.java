// Stand-in for the host: an element that only the source model has.
package com.intellij.database.model.delta;

import com.intellij.database.model.basic.BasicElement;
import org.jetbrains.annotations.NotNull;

public class ElementRemotion<E extends BasicElement> extends ElementDelta<E> {
  public ElementRemotion(@NotNull E source) {
    super(source, null);
  }

  @Override
  @NotNull
  public E getSourceElement() {
    return super.getSourceElement();
  }
}
