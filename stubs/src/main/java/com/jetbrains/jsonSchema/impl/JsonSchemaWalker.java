// Stand-in for the host: a position in a JSON document as steps from the root (into an object's property or an array's item).
package com.jetbrains.jsonSchema.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JsonSchemaWalker {
  private JsonSchemaWalker() {
  }

  public enum StateType { _object, _array, _value }

  /** How a step moves from a container to its child. */
  public interface Transition {
  }

  public static final class ArrayTransition implements Transition {
    public final int index;

    public ArrayTransition(int index) {
      this.index = index;
    }
  }

  public static final class PropertyTransition implements Transition {
    public final @NotNull String name;

    public PropertyTransition(@NotNull String name) {
      this.name = name;
    }
  }

  public static final class Step {
    public final @NotNull StateType type;
    public final @Nullable Transition transition;

    public Step(@NotNull StateType type, @Nullable Transition transition) {
      this.type = type;
      this.transition = transition;
    }
  }
}
