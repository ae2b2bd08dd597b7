/*
 * Declares the MySQL-specific PSI element types as shared constants: the root file type bound to
 * the MySQL dialect, statement node types, and reference node types. Statement and reference types
 * are obtained by name through SqlTokenRegistry or SqlSpecificStubElementType. Several statement
 * types are built around a reference type from the nested Extra interface, so reading those fields
 * initializes Extra first.
 */
package com.intellij.sql.dialects.mysql;

import com.intellij.database.model.ObjectKind;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.sql.psi.SqlCompositeElementType;
import com.intellij.sql.psi.SqlCompositeElementTypes;
import com.intellij.sql.psi.SqlDbElementType;
import com.intellij.sql.psi.SqlElementTypes;
import com.intellij.sql.psi.SqlReferenceElementType;
import com.intellij.sql.psi.stubs.SqlAlterStatementStubElementType;
import com.intellij.sql.psi.stubs.SqlFileElementType;
import com.intellij.sql.psi.stubs.SqlSpecificStubElementType;
import com.intellij.sql.util.SqlTokenRegistry;

public interface MysqlElementTypes {
  /**
   * Root element type of a MySQL SQL file; the dialect instance passed here ties files of this
   * type to MysqlDialect.
   */
  IFileElementType MYSQL_SQL_FILE = new SqlFileElementType("MYSQL_SQL_FILE", MysqlDialect.INSTANCE);

  /**
   * Built with the alter-statement stub factory parameterised by the table reference type, unlike
   * SHOW below, which registers only a name.
   */
  SqlAlterStatementStubElementType MYSQL_RENAME_TABLE_STATEMENT = SqlTokenRegistry.getCompositeType(
          "MYSQL_RENAME_TABLE_STATEMENT",
          SqlAlterStatementStubElementType.factory(SqlElementTypes.SQL_TABLE_REFERENCE));

  SqlCompositeElementType MYSQL_SHOW_STATEMENT = SqlTokenRegistry.getCompositeType("MYSQL_SHOW_STATEMENT");

  SqlCompositeElementType MYSQL_DELIMITER_STATEMENT = SqlTokenRegistry.getCompositeType(
          "MYSQL_DELIMITER_STATEMENT",
          SqlCompositeElementType.External.FACTORY);

  /**
   * Each specific stub type pairs a node name with the reference type naming its target object:
   * users use the common SQL user reference, while the server and event statements use MySQL
   * references from Extra.
   */
  SqlSpecificStubElementType MYSQL_USER_DEFINITION = SqlSpecificStubElementType.getSpecificCompositeType("MYSQL_USER_DEFINITION",
                                                                                                        SqlCompositeElementTypes.SQL_USER_REFERENCE);
  SqlSpecificStubElementType MYSQL_CREATE_SERVER_STATEMENT = SqlSpecificStubElementType.getSpecificCompositeType(
          "MYSQL_CREATE_SERVER_STATEMENT",
          Extra.MYSQL_SERVER_REFERENCE);

  SqlSpecificStubElementType MYSQL_CREATE_EVENT_STATEMENT = SqlSpecificStubElementType.getSpecificCompositeType(
          "MYSQL_CREATE_EVENT_STATEMENT",
          Extra.MYSQL_EVENT_REFERENCE);

  interface Extra {
    /**
     * Must stay above MYSQL_USER_VARIABLE_REFERENCE, because interface fields initialize in
     * textual order and the qualified name used there would otherwise read this field as null.
     */
    ObjectKind USER_VARIABLE = new ObjectKind("user variable");
    /**
     * Each reference type pairs an object kind with a boolean flag; of the references below, only
     * the event reference passes true.
     */
    SqlReferenceElementType MYSQL_EVENT_REFERENCE = SqlTokenRegistry.getCompositeType(
            "MYSQL_EVENT_REFERENCE",
            SqlReferenceElementType.factory(SqlDbElementType.SCHEDULED_EVENT, true));

    SqlReferenceElementType MYSQL_CONDITION_REFERENCE = SqlTokenRegistry.getCompositeType(
            "MYSQL_CONDITION_REFERENCE",
            SqlReferenceElementType.factory(SqlDbElementType.CONDITION, false));

    SqlReferenceElementType MYSQL_SERVER_REFERENCE = SqlTokenRegistry.getCompositeType(
            "MYSQL_SERVER_REFERENCE",
            SqlReferenceElementType.factory(SqlDbElementType.SERVER, false));

    SqlReferenceElementType MYSQL_STATEMENT_REFERENCE = SqlTokenRegistry.getCompositeType(
            "MYSQL_STATEMENT_REFERENCE",
            SqlReferenceElementType.factory(SqlDbElementType.STATEMENT, false));

    SqlReferenceElementType MYSQL_USER_VARIABLE_REFERENCE = SqlTokenRegistry.getCompositeType(
            "MYSQL_USER_VARIABLE_REFERENCE",
            SqlReferenceElementType.factory(MysqlElementTypes.Extra.USER_VARIABLE, false));
  }
}
