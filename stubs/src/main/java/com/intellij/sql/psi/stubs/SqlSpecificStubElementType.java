// Stand-in for the host: the SQL language engine's element type of a dialect-specific statement defining an object.
package com.intellij.sql.psi.stubs;

import com.intellij.sql.psi.SqlCompositeElementType;
import com.intellij.sql.psi.SqlReferenceElementType;
import com.intellij.sql.util.SqlTokenRegistry;
import org.jetbrains.annotations.NotNull;

public class SqlSpecificStubElementType extends SqlCompositeElementType {
  private final SqlReferenceElementType myNameReference;

  public SqlSpecificStubElementType(@NotNull String debugName, @NotNull SqlReferenceElementType nameReference) {
    super(debugName);
    myNameReference = nameReference;
  }

  @NotNull
  public static SqlSpecificStubElementType getSpecificCompositeType(@NotNull String name, @NotNull SqlReferenceElementType nameReference) {
    return SqlTokenRegistry.getCompositeType(name, n -> new SqlSpecificStubElementType(n, nameReference));
  }
}
