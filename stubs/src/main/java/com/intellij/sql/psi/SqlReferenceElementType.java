// Stand-in for the host: the SQL language engine's element type of a reference to a database object.
package com.intellij.sql.psi;

import com.intellij.database.model.ObjectKind;
import org.jetbrains.annotations.NotNull;

import java.util.function.Function;

public class SqlReferenceElementType extends SqlCompositeElementType {
  private final ObjectKind myTargetKind;

  public SqlReferenceElementType(@NotNull String debugName, @NotNull ObjectKind targetKind) {
    super(debugName);
    myTargetKind = targetKind;
  }

  @NotNull
  public static Function<String, SqlReferenceElementType> factory(@NotNull ObjectKind targetKind, boolean flag) {
    return name -> new SqlReferenceElementType(name, targetKind);
  }

  @NotNull
  public ObjectKind getTargetKind() {
    return myTargetKind;
  }
}
