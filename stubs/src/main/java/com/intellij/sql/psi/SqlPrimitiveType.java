// Stand-in for the host: a scalar SQL type: a data type and its category (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.database.model.DataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlPrimitiveType implements SqlType {
  private final DataType myDataType;
  private final Category myCategory;

  public SqlPrimitiveType(@Nullable DataType dataType, @NotNull Category category) {
    myDataType = dataType;
    myCategory = category;
  }

  public @Nullable DataType getDataType() {
    return myDataType;
  }

  @Override
  public @NotNull Category getCategory() {
    return myCategory;
  }

  @Override
  public String toString() {
    return myDataType == null ? myCategory.name() : myDataType.toString();
  }
}
