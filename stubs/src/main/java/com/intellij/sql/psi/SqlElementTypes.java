// Stand-in for the host: the SQL language engine's common element types.
package com.intellij.sql.psi;

import com.intellij.database.model.ObjectKind;
import com.intellij.sql.util.SqlTokenRegistry;

public interface SqlElementTypes {
  SqlReferenceElementType SQL_TABLE_REFERENCE =
    SqlTokenRegistry.getCompositeType("SQL_TABLE_REFERENCE", SqlReferenceElementType.factory(ObjectKind.TABLE, false));
}
