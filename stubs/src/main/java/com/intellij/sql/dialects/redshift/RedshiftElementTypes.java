// Stand-in for the host: the SQL language engine's Redshift element types.
package com.intellij.sql.dialects.redshift;

import com.intellij.sql.psi.SqlCompositeElementType;
import com.intellij.sql.util.SqlTokenRegistry;

/**
 * Three composite element types, each fetched from SqlTokenRegistry by its debug name.
 */
public interface RedshiftElementTypes {
  SqlCompositeElementType PG_UNLOAD_STATEMENT = SqlTokenRegistry.getCompositeType("PG_UNLOAD_STATEMENT");
  SqlCompositeElementType PG_CREATE_LIBRARY_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_LIBRARY_STATEMENT");
  SqlCompositeElementType PG_CREATE_EXTERNAL_TABLE_STATEMENT = SqlTokenRegistry.getCompositeType("PG_CREATE_EXTERNAL_TABLE_STATEMENT");
}
