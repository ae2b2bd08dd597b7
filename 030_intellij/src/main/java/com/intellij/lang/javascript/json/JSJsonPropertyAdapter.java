package com.intellij.lang.javascript.json;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.jetbrains.jsonSchema.impl.JsonPropertyAdapter;
import com.jetbrains.jsonSchema.impl.JsonValueAdapter;
import org.jetbrains.annotations.NotNull;

/** A JavaScript object literal property seen as a JSON property by the JSON schema engine. */
public class JSJsonPropertyAdapter implements JsonPropertyAdapter {
  private final @NotNull JSProperty myProperty;

  public JSJsonPropertyAdapter(@NotNull JSProperty property) {
    myProperty = property;
  }

  /** A JavaScript expression seen as a JSON value. */
  public static @NotNull JsonValueAdapter createValueAdapterByType(@NotNull JSExpression value) {
    return new ValueAdapter(value);
  }

  private static final class ValueAdapter implements JsonValueAdapter {
    private final @NotNull JSExpression myValue;

    private ValueAdapter(@NotNull JSExpression value) {
      myValue = value;
    }
  }
}
