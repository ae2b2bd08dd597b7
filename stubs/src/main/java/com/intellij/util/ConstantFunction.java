// Stand-in for the host: a function that always gives the same value.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public class ConstantFunction<Param, Result> implements Function<Param, Result> {
  private final Result myValue;

  public ConstantFunction(@NotNull Result value) {
    myValue = value;
  }

  @Override
  public Result fun(Param param) {
    return myValue;
  }
}
