// Stand-in for the host: a routine (function or procedure).
package com.intellij.database.model.basic;

import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DasRoutine;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicRoutine extends BasicSchemaObject, BasicOverloadable, BasicSourceAware, DasRoutine {
  @NotNull
  java.util.List<? extends BasicArgument> getArguments();

  @Nullable
  default BasicArgument getReturnArgument() {
    for (BasicArgument a : getArguments()) {
      if (a.getArgumentDirection() == DasArgument.Direction.RETURN) return a;
    }
    return null;
  }
}
