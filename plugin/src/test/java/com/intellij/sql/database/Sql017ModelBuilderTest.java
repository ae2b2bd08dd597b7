package com.intellij.sql.database;

import com.intellij.database.Dbms;
import com.intellij.database.model.ObjectKind;
import com.intellij.sql.psi.SqlDbElementType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class Sql017ModelBuilderTest {
  @Test
  void missingFamiliesThatAreExpectedGiveNoWarning() {
    // Any DBMS: the ANY pseudo kind, roles under a schema, constraints of an object type.
    assertTrue(SqlModelBuilder.isIgnored(Dbms.POSTGRES, ObjectKind.TABLE, SqlDbElementType.ANY));
    assertTrue(SqlModelBuilder.isIgnored(Dbms.POSTGRES, ObjectKind.SCHEMA, ObjectKind.ROLE));
    assertTrue(SqlModelBuilder.isIgnored(Dbms.MYSQL, ObjectKind.OBJECT_TYPE, SqlDbElementType.CONSTRAINT));
    assertFalse(SqlModelBuilder.isIgnored(Dbms.MYSQL, ObjectKind.OBJECT_TYPE, ObjectKind.COLUMN));
    assertFalse(SqlModelBuilder.isIgnored(Dbms.POSTGRES, ObjectKind.SCHEMA, ObjectKind.TABLE));

    // Oracle: everything under a package body, operators and exceptions under a schema.
    assertTrue(SqlModelBuilder.isIgnored(Dbms.ORACLE, ObjectKind.BODY, ObjectKind.ROUTINE));
    assertTrue(SqlModelBuilder.isIgnored(Dbms.ORACLE, ObjectKind.SCHEMA, ObjectKind.OPERATOR));
    assertTrue(SqlModelBuilder.isIgnored(Dbms.ORACLE, ObjectKind.SCHEMA, ObjectKind.EXCEPTION));
    assertFalse(SqlModelBuilder.isIgnored(Dbms.ORACLE, ObjectKind.SCHEMA, ObjectKind.TABLE));
    // The same pairs are expected to exist elsewhere.
    assertFalse(SqlModelBuilder.isIgnored(Dbms.POSTGRES, ObjectKind.BODY, ObjectKind.ROUTINE));
    assertFalse(SqlModelBuilder.isIgnored(Dbms.POSTGRES, ObjectKind.SCHEMA, ObjectKind.EXCEPTION));
  }
}
