// Stand-in for the host: a model object with a data type.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DasTypedObject extends DasObject {
  @NotNull DataType getDataType();
}
