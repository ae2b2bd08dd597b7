// Stand-in for the host: collects the input and output parameters of a statement.
package com.intellij.database.dataSource.connection.statements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StatementParameters {
  private final List<Object> myInputs = new ArrayList<>();
  private final Map<Integer, Integer> myOutputs = new LinkedHashMap<>();

  public @NotNull StatementParameters text(@Nullable String value) {
    myInputs.add(value);
    return this;
  }

  /** Registers an output parameter of the JDBC type at the index. */
  public @NotNull StatementParameters parameter(int index, int jdbcType) {
    myOutputs.put(index, jdbcType);
    return this;
  }

  public @NotNull CallableStatementData asCallData(@NotNull String text) {
    return new CallableStatementData(text, myInputs, myOutputs);
  }
}
