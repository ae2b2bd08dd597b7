// Stand-in for the host: maps JDBC type codes and native type names of a DBMS (no mappings in this host).
package com.intellij.database.dialects.base;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.sql.Types;

public class TypeHelper {
  /** The native name of the JDBC type with its size, or null when there is none. */
  public String getTypeName(int code, int length, int precision, int scale) {
    return null;
  }

  /** The type with its size parameters put in place. */
  public @NotNull String getTypeWithSubstitution(@NotNull String type, int length, int precision, int scale) {
    return type;
  }

  /** The JDBC type code of a native type name. */
  public int findJdbcType(@Nullable String nativeTypeName) {
    return Types.OTHER;
  }

  public static class CassandraTypeHelper extends TypeHelper { }
  public static class CHouseTypeHelper extends TypeHelper { }
  public static class DB2TypeHelper extends TypeHelper { }
  public static class DerbyTypeHelper extends TypeHelper { }
  public static class ExasolTypeHelper extends TypeHelper { }
  public static class H2TypeHelper extends TypeHelper { }
  public static class HSQLTypeHelper extends TypeHelper { }
  public static class MssqlTypeHelper extends TypeHelper { }
  public static class MySQLTypeHelper extends TypeHelper { }
  public static class OracleTypeHelper extends TypeHelper { }
  public static class PostgresTypeHelper extends TypeHelper { }
  public static class SQLiteTypeHelper extends TypeHelper { }
  public static class SybaseTypeHelper extends TypeHelper { }
}
