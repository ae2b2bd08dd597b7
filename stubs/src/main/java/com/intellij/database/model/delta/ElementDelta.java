// Stand-in for the host: a difference between a source and a target model for one element.
package com.intellij.database.model.delta;

import com.intellij.database.model.basic.BasicElement;
import org.jetbrains.annotations.Nullable;

public abstract class ElementDelta<E extends BasicElement> {
  private final E mySource;
  private final E myTarget;

  protected ElementDelta(@Nullable E source, @Nullable E target) {
    mySource = source;
    myTarget = target;
  }

  @Nullable
  public E getSourceElement() {
    return mySource;
  }

  @Nullable
  public E getTargetElement() {
    return myTarget;
  }
}
