// Stand-in for the host: an element that only the target model has.
package com.intellij.database.model.delta;

import com.intellij.database.model.basic.BasicElement;
import org.jetbrains.annotations.NotNull;

public class ElementCreation<E extends BasicElement> extends ElementDelta<E> {
  public ElementCreation(@NotNull E target) {
    super(null, target);
  }

  @Override
  @NotNull
  public E getTargetElement() {
    return super.getTargetElement();
  }
}
