// Stand-in for the host: the type of a SQL expression (SQL language engine).
package com.intellij.sql.psi;

/**
 * Classifies SQL types by Category: the default getCategory answers UNKNOWN, and findByJdbcType
 * maps java.sql.Types codes to categories, so any code not listed, such as OTHER or NULL, gives
 * UNKNOWN.
 */
public interface SqlType {
  SqlPrimitiveType UNKNOWN = new SqlPrimitiveType(null, Category.UNKNOWN) {
    @Override
    public String toString() {
      return "UNKNOWN";
    }
  };

  /** The broad class of a SQL type. */
  enum Category {
    INTEGER, REAL, STRING, BOOLEAN, DATE_TIME, DATE, TIME, TIMESTAMP, INTERVAL, BYTES, ARRAY, TABLE, RECORD, COLLECTION,
    REFERENCE, UNKNOWN, DEFAULT;

    /** The category of a java.sql.Types code. */
    public static @org.jetbrains.annotations.NotNull Category findByJdbcType(int type) {
      switch (type) {
        case java.sql.Types.TINYINT: case java.sql.Types.SMALLINT: case java.sql.Types.INTEGER: case java.sql.Types.BIGINT:
          return INTEGER;
        case java.sql.Types.FLOAT: case java.sql.Types.REAL: case java.sql.Types.DOUBLE: case java.sql.Types.NUMERIC: case java.sql.Types.DECIMAL:
          return REAL;
        case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.LONGVARCHAR: case java.sql.Types.NCHAR:
        case java.sql.Types.NVARCHAR: case java.sql.Types.LONGNVARCHAR: case java.sql.Types.CLOB: case java.sql.Types.NCLOB:
          return STRING;
        case java.sql.Types.BIT: case java.sql.Types.BOOLEAN:
          return BOOLEAN;
        case java.sql.Types.DATE:
          return DATE;
        case java.sql.Types.TIME: case java.sql.Types.TIME_WITH_TIMEZONE:
          return TIME;
        case java.sql.Types.TIMESTAMP: case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
          return TIMESTAMP;
        case java.sql.Types.BINARY: case java.sql.Types.VARBINARY: case java.sql.Types.LONGVARBINARY: case java.sql.Types.BLOB:
          return BYTES;
        case java.sql.Types.ARRAY:
          return ARRAY;
        case java.sql.Types.STRUCT:
          return RECORD;
        case java.sql.Types.REF:
          return REFERENCE;
        default:
          return UNKNOWN;
      }
    }
  }

  /** The broad class of the type. */
  default @org.jetbrains.annotations.NotNull Category getCategory() {
    return Category.UNKNOWN;
  }
}
