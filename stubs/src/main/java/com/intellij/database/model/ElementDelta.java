// Stand-in for the host: a pair of corresponding elements of a source and a target model.
package com.intellij.database.model;

import com.intellij.database.model.basic.BasicElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ElementDelta<E extends BasicElement> {
  private final E mySource;
  private final E myTarget;

  private ElementDelta(@Nullable E source, @Nullable E target) {
    mySource = source;
    myTarget = target;
  }

  public static @NotNull <E extends BasicElement> ElementDelta<E> create(@Nullable E source, @Nullable E target) {
    return new ElementDelta<>(source, target);
  }

  /**
   * Both source getters return the same field, as do both target getters.
   */
  public @Nullable E getSource() {
    return mySource;
  }

  public @Nullable E getSourceElement() {
    return mySource;
  }

  public @Nullable E getTargetElement() {
    return myTarget;
  }

  public @Nullable E getTarget() {
    return myTarget;
  }
}
