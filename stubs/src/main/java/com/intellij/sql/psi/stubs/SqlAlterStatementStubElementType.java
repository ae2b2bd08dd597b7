// Stand-in for the host: the SQL language engine's element type of an ALTER statement on a referenced object.
package com.intellij.sql.psi.stubs;

import com.intellij.sql.psi.SqlCompositeElementType;
import com.intellij.sql.psi.SqlReferenceElementType;
import org.jetbrains.annotations.NotNull;

import java.util.function.Function;

public class SqlAlterStatementStubElementType extends SqlCompositeElementType {
  private final SqlReferenceElementType myTargetReference;

  public SqlAlterStatementStubElementType(@NotNull String debugName, @NotNull SqlReferenceElementType targetReference) {
    super(debugName);
    myTargetReference = targetReference;
  }

  @NotNull
  public static Function<String, SqlAlterStatementStubElementType> factory(@NotNull SqlReferenceElementType targetReference) {
    return name -> new SqlAlterStatementStubElementType(name, targetReference);
  }
}
