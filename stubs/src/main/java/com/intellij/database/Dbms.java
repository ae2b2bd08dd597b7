// Stand-in for the host: the database-kind registry (one shared instance per DBMS).
package com.intellij.database;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists fewer kinds than the database tool knows, so fromString gives UNKNOWN for any other name.
 */
public final class Dbms {
  private static final List<Dbms> ALL = new ArrayList<>();

  public static final Dbms UNKNOWN = new Dbms("UNKNOWN", "Unknown");
  public static final Dbms ORACLE = new Dbms("ORACLE", "Oracle");
  public static final Dbms MYSQL = new Dbms("MYSQL", "MySQL");
  public static final Dbms MARIADB = new Dbms("MARIADB", "MariaDB");
  public static final Dbms POSTGRES = new Dbms("POSTGRES", "PostgreSQL");
  public static final Dbms REDSHIFT = new Dbms("REDSHIFT", "Redshift");
  public static final Dbms MSSQL = new Dbms("MSSQL", "SQL Server");
  public static final Dbms SYBASE = new Dbms("SYBASE", "Sybase");
  public static final Dbms DB2 = new Dbms("DB2", "DB2");
  public static final Dbms DERBY = new Dbms("DERBY", "Derby");
  public static final Dbms H2 = new Dbms("H2", "H2");
  public static final Dbms HSQL = new Dbms("HSQL", "HSQLDB");
  public static final Dbms SQLITE = new Dbms("SQLITE", "SQLite");
  public static final Dbms EXASOL = new Dbms("EXASOL", "Exasol");
  public static final Dbms CASSANDRA = new Dbms("CASSANDRA", "Cassandra");
  public static final Dbms CLICKHOUSE = new Dbms("CLICKHOUSE", "ClickHouse");
  public static final Dbms HIVE = new Dbms("HIVE", "Hive");
  public static final Dbms TIBERO = new Dbms("TIBERO", "Tibero");
  public static final Dbms FILEMAKER = new Dbms("FILEMAKER", "FileMaker");
  public static final Dbms VERTICA = new Dbms("VERTICA", "Vertica");
  public static final Dbms TERADATA = new Dbms("TERADATA", "Teradata");
  public static final Dbms SNOWFLAKE = new Dbms("SNOWFLAKE", "Snowflake");
  public static final Dbms PRESTO = new Dbms("PRESTO", "Presto");
  public static final Dbms PHOENIX = new Dbms("PHOENIX", "Phoenix");
  public static final Dbms OPENEDGE = new Dbms("OPENEDGE", "OpenEdge");
  public static final Dbms NETEZZA = new Dbms("NETEZZA", "Netezza");
  public static final Dbms INGRES = new Dbms("INGRES", "Ingres");
  public static final Dbms INFORMIX = new Dbms("INFORMIX", "Informix");
  public static final Dbms IMPALA = new Dbms("IMPALA", "Impala");
  public static final Dbms FRONTBASE = new Dbms("FRONTBASE", "FrontBase");

  private final String myName;
  private final String myDisplayName;

  private Dbms(@NotNull String name, @NotNull String displayName) {
    myName = name;
    myDisplayName = displayName;
    ALL.add(this);
  }

  public @NotNull String getName() { return myName; }

  public @NotNull String getDisplayName() { return myDisplayName; }

  public static @NotNull Dbms fromString(@Nullable String name) {
    for (Dbms dbms : ALL) {
      if (dbms.myName.equalsIgnoreCase(name)) return dbms;
    }
    return UNKNOWN;
  }

  public boolean isOracle() { return this == ORACLE; }
  public boolean isMysql() { return this == MYSQL || this == MARIADB; }
  public boolean isPostgres() { return this == POSTGRES; }
  public boolean isMicrosoft() { return this == MSSQL; }
  public boolean isSybase() { return this == SYBASE; }
  public boolean isTransactSql() { return this == MSSQL || this == SYBASE; }
  public boolean isSqlite() { return this == SQLITE; }
  public boolean isCassandra() { return this == CASSANDRA; }
  public boolean isClickHouse() { return this == CLICKHOUSE; }

  @Override
  public String toString() { return myName; }

  public boolean isDerby() { return this == DERBY; }
  public boolean isH2() { return this == H2; }
  public boolean isDb2() { return this == DB2; }
  public boolean isRedshift() { return this == REDSHIFT; }

  /** The DBMS a connection's driver class or URL names, or UNKNOWN. */
  public static @NotNull Dbms forConnection(@Nullable com.intellij.database.model.RawConnectionConfig config) {
    String text = config == null ? null : (config.getUrl() != null ? config.getUrl() : config.getDriverClass());
    if (text == null) return UNKNOWN;
    String lower = text.toLowerCase(java.util.Locale.ROOT);
    for (Dbms dbms : ALL) {
      if (dbms != UNKNOWN && lower.contains(dbms.myName.toLowerCase(java.util.Locale.ROOT))) return dbms;
    }
    return UNKNOWN;
  }

  public boolean isExasol() { return this == EXASOL; }
  public boolean isHsqldb() { return this == HSQL; }
}
