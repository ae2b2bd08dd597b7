package com.intellij.docker.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Copies values from a source object to a target object.
 */
public interface ValueTransfer<S, T> {
  void transferFromTo(S source, T target);

  /**
   * A transfer made of getter/setter pairs, applied in the order they were registered.
   */
  class CompositeTransfer<S, T> implements ValueTransfer<S, T> {
    private final List<ValueTransfer<S, T>> myTransfers = new ArrayList<>();

    /**
     * Registers a pair: the setter is called with the getter's value unless that value is null.
     */
    protected <V> void mapIfNotNull(Function<? super S, ? extends V> getter, BiConsumer<? super T, ? super V> setter) {
      myTransfers.add((source, target) -> {
        V value = getter.apply(source);
        if (value != null) {
          setter.accept(target, value);
        }
      });
    }

    @Override
    public void transferFromTo(S source, T target) {
      for (ValueTransfer<S, T> transfer : myTransfers) {
        transfer.transferFromTo(source, target);
      }
    }
  }

  /**
   * Two transfers from two kinds of source into one target.
   */
  class ValuesMerge<A, B, T> {
    private final ValueTransfer<A, T> myFirst;
    private final ValueTransfer<B, T> mySecond;

    public ValuesMerge(ValueTransfer<A, T> first, ValueTransfer<B, T> second) {
      myFirst = first;
      mySecond = second;
    }

    /**
     * The second source is the base; the first source's values (each set only when not null) override it.
     */
    public void transferFromTo(A first, B second, T target) {
      mySecond.transferFromTo(second, target);
      myFirst.transferFromTo(first, target);
    }
  }
}
