// Stand-in for the host: builds data types.
package com.intellij.database.model.properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.DataType;

import java.util.List;

public final class DataTypeFactory {
  /** A value-list (enum) type named after the type, e.g. mood('sad', 'ok'). */
  public static @NotNull DataType ofValues(@Nullable String schemaName, @Nullable String packageName, @NotNull String typeName,
                                          @NotNull List<String> values, boolean quoted) {
    StringBuilder sb = new StringBuilder(typeName).append('(');
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) sb.append(", ");
      sb.append('\'').append(values.get(i).replace("'", "''")).append('\'');
    }
    return new DataType(sb.append(')').toString());
  }

  /** A data type of the given specification, e.g. varchar(10). */
  public static @NotNull DataType of(@Nullable String specification) {
    return specification == null ? DataType.UNKNOWN : new DataType(specification);
  }
}
