// Stand-in for the host: an argument of a routine.
package com.intellij.database.model.basic;

import com.intellij.database.model.DasArgument;
import com.intellij.database.model.DataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicArgument extends BasicNamedElement, BasicArrangedElement, DasArgument {
  @NotNull
  DasArgument.Direction getArgumentDirection();

  @NotNull
  DataType getDataType();
}
