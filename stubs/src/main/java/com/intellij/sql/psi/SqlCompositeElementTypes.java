// Stand-in for the host: the SQL language engine's common composite element types.
package com.intellij.sql.psi;

import com.intellij.database.model.ObjectKind;
import com.intellij.sql.util.SqlTokenRegistry;

/**
 * Composite element types fetched from SqlTokenRegistry by debug name; the two reference types
 * also pass a SqlReferenceElementType factory, one built with a new ObjectKind for user and the
 * other with ObjectKind.COLUMN.
 */
public interface SqlCompositeElementTypes {
  SqlReferenceElementType SQL_USER_REFERENCE =
    SqlTokenRegistry.getCompositeType("SQL_USER_REFERENCE", SqlReferenceElementType.factory(new ObjectKind("user"), false));
  SqlCompositeElementType SQL_CREATE_TABLE_STATEMENT = SqlTokenRegistry.getCompositeType("SQL_CREATE_TABLE_STATEMENT");
  SqlCompositeElementType SQL_PARAMETER_DEFINITION = SqlTokenRegistry.getCompositeType("SQL_PARAMETER_DEFINITION");
  SqlCompositeElementType SQL_CREATE_PROCEDURE_STATEMENT = SqlTokenRegistry.getCompositeType("SQL_CREATE_PROCEDURE_STATEMENT");
  SqlCompositeElementType SQL_CREATE_FUNCTION_STATEMENT = SqlTokenRegistry.getCompositeType("SQL_CREATE_FUNCTION_STATEMENT");
  SqlCompositeElementType SQL_CREATE_TRIGGER_STATEMENT = SqlTokenRegistry.getCompositeType("SQL_CREATE_TRIGGER_STATEMENT");
  SqlCompositeElementType SQL_ALTER_SEQUENCE_STATEMENT = SqlTokenRegistry.getCompositeType("SQL_ALTER_SEQUENCE_STATEMENT");
  SqlCompositeElementType SQL_ALTER_FUNCTION_STATEMENT = SqlTokenRegistry.getCompositeType("SQL_ALTER_FUNCTION_STATEMENT");
  SqlCompositeElementType SQL_ALTER_ROLE_STATEMENT = SqlTokenRegistry.getCompositeType("SQL_ALTER_ROLE_STATEMENT");
  SqlCompositeElementType SQL_MERGE_DML_INSTRUCTION = SqlTokenRegistry.getCompositeType("SQL_MERGE_DML_INSTRUCTION");
  SqlCompositeElementType SQL_CALL_STATEMENT = SqlTokenRegistry.getCompositeType("SQL_CALL_STATEMENT");
  SqlCompositeElementType SQL_INJECTABLE_RAW_INPUT = SqlTokenRegistry.getCompositeType("SQL_INJECTABLE_RAW_INPUT");

  SqlCompositeElementType SQL_CLAUSE = SqlTokenRegistry.getCompositeType("SQL_CLAUSE");
  SqlCompositeElementType SQL_COLUMN_GENERATED_AS_IDENTITY_CLAUSE = SqlTokenRegistry.getCompositeType("SQL_COLUMN_GENERATED_AS_IDENTITY_CLAUSE");
  SqlCompositeElementType SQL_PARAMETER_REFERENCE = SqlTokenRegistry.getCompositeType("SQL_PARAMETER_REFERENCE");
  SqlCompositeElementType SQL_COMMENT_STATEMENT = SqlTokenRegistry.getCompositeType("SQL_COMMENT_STATEMENT");

  SqlReferenceElementType SQL_COLUMN_REFERENCE =
    SqlTokenRegistry.getCompositeType("SQL_COLUMN_REFERENCE", SqlReferenceElementType.factory(ObjectKind.COLUMN, false));
}
