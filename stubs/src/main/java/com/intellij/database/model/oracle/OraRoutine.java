// Stand-in for the host: an Oracle routine.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface OraRoutine extends BasicRoutine {
  @Override
  @NotNull
  java.util.List<? extends OraArgument> getArguments();
}
