/*
 * Checks DbImplUtil helpers: equality and hashing of cell values, identifier casing read from JDBC
 * metadata, joining result rows into text, choosing WHERE-clause columns, guessing a driver from a
 * connection config, and rules about object kinds. JDBC interfaces are faked with
 * java.lang.reflect.Proxy handlers backed by maps and arrays, so no database is needed.
 */
package com.intellij.database.util;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseDriver;
import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.RawConnectionConfig;
import com.intellij.database.remote.jdbc.LobInfo;
import com.intellij.database.run.ReservedCellValue;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DbImplUtilTest {
  @Test
  void cellValuesCompareAcrossNumberTypesArraysAndClobs() {
    // Numbers compare by value across types: 1 and 1.0 are equal and hash the same, NaN as double
    // equals NaN as float, and 1 does not equal 1.5.
    assertTrue(DbImplUtil.valuesEqual(1, 1.0d));
    assertEquals(DbImplUtil.valueHashCode(1), DbImplUtil.valueHashCode(1.0d));
    assertFalse(DbImplUtil.valuesEqual(1, 1.5d));
    assertTrue(DbImplUtil.valuesEqual(Double.NaN, Float.NaN));
    assertTrue(DbImplUtil.valuesEqual(ReservedCellValue.NULL, null));
    // Byte arrays compare by content, but int arrays do not.
    assertTrue(DbImplUtil.valuesEqual(new byte[]{1, 2}, new byte[]{1, 2}));
    assertFalse(DbImplUtil.valuesEqual(new int[]{1}, new int[]{1}));
    // A CLOB whose length 3 matches its 3-character text equals the plain string and hashes like
    // it.
    LobInfo.ClobInfo clob = new LobInfo.ClobInfo(3, "abc");
    assertTrue(DbImplUtil.valuesEqual(clob, "abc"));
    assertEquals(DbImplUtil.valueHashCode("abc"), DbImplUtil.valueHashCode(clob));
    // A truncated CLOB never equals by content.
    assertFalse(DbImplUtil.valuesEqual(new LobInfo.ClobInfo(10, "abc"), "abc"));
  }

  /**
   * The handler looks up each called method's name in flags; any name not in the map answers
   * false.
   */
  private static DatabaseMetaData metaData(Map<String, Boolean> flags) {
    return (DatabaseMetaData)Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(), new Class[]{DatabaseMetaData.class},
                                                    (proxy, method, args) -> flags.getOrDefault(method.getName(), false));
  }

  @Test
  void identifierCasingFromDriverMetadata() throws SQLException {
    // Stores plain names in upper case; quoted names keep their case.
    DatabaseMetaData upper = metaData(Map.of("storesUpperCaseIdentifiers", true, "supportsMixedCaseQuotedIdentifiers", true));
    // With stores-upper and mixed-case quoted support, Oracle gets UPPER for plain names and EXACT
    // for quoted ones.
    assertEquals(Casing.create(Case.UPPER, Case.EXACT), DbImplUtil.getCasing(Dbms.ORACLE, upper));
    // MySQL never reports UPPER.
    assertEquals(Case.MIXED, DbImplUtil.getCasing(Dbms.MYSQL, upper).plain);
    // The same flags give EXACT for Postgres but MIXED for SQL Server; stores-lower alone gives
    // LOWER, and stores-mixed alone gives EXACT for Sybase.
    DatabaseMetaData mixed = metaData(Map.of("supportsMixedCaseIdentifiers", true, "storesMixedCaseIdentifiers", true));
    assertEquals(Case.EXACT, DbImplUtil.getCasing(Dbms.POSTGRES, mixed).plain);
    assertEquals(Case.MIXED, DbImplUtil.getCasing(Dbms.MSSQL, mixed).plain);
    assertEquals(Case.LOWER, DbImplUtil.getCasing(Dbms.POSTGRES, metaData(Map.of("storesLowerCaseIdentifiers", true))).plain);
    assertEquals(Case.EXACT, DbImplUtil.getCasing(Dbms.SYBASE, metaData(Map.of("storesMixedCaseIdentifiers", true))).plain);
  }

  /**
   * A fake ResultSet over a string table; the row index sits in a one-element array so the lambda
   * can change it.
   */
  private static ResultSet rows(String[][] data) {
    // The index starts at -1, so the first next() moves to row 0, and next() turns false once the
    // index reaches data.length.
    int[] row = {-1};
    ResultSetMetaData md = (ResultSetMetaData)Proxy.newProxyInstance(
      ResultSetMetaData.class.getClassLoader(), new Class[]{ResultSetMetaData.class}, (proxy, method, args) -> {
        switch (method.getName()) {
          case "getColumnCount": return data[0].length;
          // Every column reports Types.VARCHAR as its type, precision and scale, and every other
          // metadata call answers "c".
          case "getColumnType": case "getPrecision": case "getScale": return Types.VARCHAR;
          default: return "c";
        }
      });
    return (ResultSet)Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class[]{ResultSet.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getMetaData": return md;
        case "next": return ++row[0] < data.length;
        // getObject takes a 1-based column index, as JDBC does; any other ResultSet call throws,
        // so the test fails if the helper uses one.
        case "getObject": return data[row[0]][(Integer)args[0] - 1];
        default: throw new UnsupportedOperationException(method.getName());
      }
    });
  }

  @Test
  void resultRowsConcatenate() throws SQLException {
    String[][] data = {{"a ", " b"}, {"c", null}};
    StringBuilder sb = new StringBuilder();
    // LINES joins values with a space and rows with a newline and does not trim: "a " + " " + " b"
    // gives "a   b"; the NULL in the second row adds nothing, leaving "c".
    DbImplUtil.concatStringResults(rows(data), Dbms.POSTGRES, 0, sb, DbImplUtil.ConcatenationProps.LINES);
    assertEquals("a   b\nc", sb.toString());
    sb.setLength(0);
    // With these props the rows are joined by ";" and the values by ",", and the values come out
    // trimmed: "a,b;c".
    DbImplUtil.concatStringResults(rows(data), Dbms.POSTGRES, 0, sb, new DbImplUtil.ConcatenationProps(";", ",", true, true));
    assertEquals("a,b;c", sb.toString());
    // Only the forced column is read; a row whose value is NULL still adds its separator.
    sb.setLength(0);
    DbImplUtil.concatStringResults(rows(data), Dbms.POSTGRES, 2, sb, DbImplUtil.ConcatenationProps.LINES);
    assertEquals(" b\n", sb.toString());
  }

  /**
   * Only the name, the JDBC type and the type name vary between the columns the tests use.
   */
  private static DataConsumer.Column col(String name, int type, String typeName) {
    return new DataConsumer.Column(0, name, type, typeName, "java.lang.String", 0, 0, null, null, "t");
  }

  @Test
  void whereClauseSkipsColumnsThatCannotBeCompared() {
    List<DataConsumer.Column> columns = Arrays.asList(col("id", Types.INTEGER, "int"), col("data", Types.BLOB, "blob"),
                                                      col("doc", Types.OTHER, "xml"), col("x", Types.SQLXML, "sqlxml"));
    // Oracle keeps id and the xml column of type OTHER but drops BLOB and SQLXML; SQL Server keeps
    // id and the SQLXML column and drops blob and xml.
    assertEquals(List.of("id", "doc"), names(DbImplUtil.getWhereClauseColumns(null, columns, Dbms.ORACLE)));
    assertEquals(List.of("id", "x"), names(DbImplUtil.getWhereClauseColumns(null, columns, Dbms.MSSQL)));
    // A row-id column is written as is; a NULL value is compared with IS NULL.
    DataConsumer.Column rowId = DbImplUtil.makeRowId(columns.get(0));
    assertTrue(DbImplUtil.isRowId(rowId));
    assertFalse(DbImplUtil.isRowId(columns.get(0)));
    // A null value becomes "IS NULL" on the column qualified by the alias "t".
    assertEquals("t.id IS NULL", DbImplUtil.composeWhereItem(new DdlBuilder(), "id", null, false, "t", Dbms.MYSQL).getStatement());
  }

  private static List<String> names(List<DataConsumer.Column> columns) {
    return columns.stream().map(c -> c.name).toList();
  }

  /**
   * A fake driver whose id is also its name; matchesUrl accepts any URL that starts with
   * "jdbc:sqlserver:", the same for every driver made here.
   */
  private static DatabaseDriver driver(String id, String driverClass) {
    return new DatabaseDriver() {
      @Override public String getId() { return id; }
      @Override public String getName() { return id; }
      @Override public String getDriverClass() { return driverClass; }
      @Override public boolean isPredefined() { return true; }
      @Override public boolean matchesUrl(String url) { return url.startsWith("jdbc:sqlserver:"); }
    };
  }

  private static RawConnectionConfig config(String driverClass, String url) {
    return new RawConnectionConfig() {
      @Override public String getDriverClass() { return driverClass; }
      @Override public String getUrl() { return url; }
    };
  }

  @Test
  void driverGuessedByClassThenUrl() {
    String ms = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    DatabaseDriver plain = driver("sqlserver.ms", ms);
    DatabaseDriver azure = driver("azure.ms", ms);
    DatabaseDriver jtds = driver("sqlserver.jtds", "net.sourceforge.jtds.jdbc.Driver");
    // The Azure driver comes first in the list, ahead of the plain driver that has the same class.
    List<DatabaseDriver> all = Arrays.asList(azure, plain, jtds);
    // The fake matchesUrl answers alike for both Microsoft drivers, so these two cases are told
    // apart by guessDatabaseDriver itself.
    assertSame(azure, DbImplUtil.guessDatabaseDriver(all, config(ms, "jdbc:sqlserver://db.database.windows.net")));
    assertSame(plain, DbImplUtil.guessDatabaseDriver(all, config(ms, "jdbc:sqlserver://localhost")));
    // The jTDS URL does not start with "jdbc:sqlserver:", so this driver is found through its
    // class.
    assertSame(jtds, DbImplUtil.guessDatabaseDriver(all, config("net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver://localhost")));
    // No URL match among the class matches: the first class match.
    assertSame(azure, DbImplUtil.guessDatabaseDriver(all, config(ms, "jdbc:other://localhost")));
    // No driver has the H2 class, so the result is null.
    assertNull(DbImplUtil.guessDatabaseDriver(all, config("org.h2.Driver", "jdbc:h2:mem:")));
  }

  @Test
  void objectKindRules() {
    // A materialized view counts as a data table, but a sequence does not.
    assertTrue(DbImplUtil.isDataTable(ObjectKind.MAT_VIEW));
    assertFalse(DbImplUtil.isDataTable(ObjectKind.SEQUENCE));
    // Foreign tables are editable on Postgres but not on Redshift, and views are not editable on
    // Postgres.
    assertTrue(DbImplUtil.isEditableTable(Dbms.POSTGRES, ObjectKind.FOREIGN_TABLE));
    assertFalse(DbImplUtil.isEditableTable(Dbms.REDSHIFT, ObjectKind.FOREIGN_TABLE));
    assertFalse(DbImplUtil.isEditableTable(Dbms.POSTGRES, ObjectKind.VIEW));
    // A page size of 0 counts as unlimited, and a null argument gives only the reserved NULL as a
    // special value.
    assertTrue(DbImplUtil.isPageSizeUnlimited(0));
    assertEquals(Set.of(ReservedCellValue.NULL), DbImplUtil.getSpecialValues(null));
  }
}
