// Stand-in for the host: a call statement text with its parameters.
package com.intellij.database.dataSource.connection.statements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;

public final class CallableStatementData {
  public final String text;
  public final List<Object> inputs;
  public final Map<Integer, Integer> outputs;

  CallableStatementData(@NotNull String text, @NotNull List<Object> inputs, @NotNull Map<Integer, Integer> outputs) {
    this.text = text;
    this.inputs = inputs;
    this.outputs = outputs;
  }
}
