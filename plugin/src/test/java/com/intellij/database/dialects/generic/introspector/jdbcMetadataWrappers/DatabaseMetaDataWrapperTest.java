/*
 * Checks DatabaseMetaDataWrapper's iterators against an in-memory H2 database named lab, holding a
 * two-column primary key and a two-column cascading foreign key that refers to it. A grouping
 * iterator is read by calling next for a group's header and then groupIt for that group's rows,
 * and try-with-resources closes each iterator. The cases cover key order, foreign-key column
 * pairing, columns limited to named tables, and listing schemas and tables.
 */
package com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.DatabaseConnectionPoint;
import com.intellij.database.dialects.generic.introspector.jdbcMetadataWrappers.DatabaseMetaDataWrapper.*;
import com.intellij.util.containers.JBIterable;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DatabaseMetaDataWrapperTest {
  private Connection myConnection;
  private DatabaseMetaDataWrapper myMeta;
  /**
   * H2 upper-cases the database name lab, so the catalog is LAB.
   */
  private final Schema myPublic = new Schema("LAB", "PUBLIC");

  @BeforeEach
  void setUp() throws SQLException {
    myConnection = DriverManager.getConnection("jdbc:h2:mem:lab");
    try (Statement st = myConnection.createStatement()) {
      // key columns declared in an order other than by name
      st.execute("create table sample(site varchar(10), batch int, label varchar(20), constraint pk_sample primary key(site, batch))");
      st.execute("create table reading(id int primary key, sample_site varchar(10), sample_batch int," +
                 " constraint fk_reading_sample foreign key(sample_site, sample_batch) references sample(site, batch) on delete cascade)");
    }
    DatabaseConnection connection = new DatabaseConnection() {
      @Override
      public @NotNull Connection getJdbcConnection() {
        return myConnection;
      }

      @Override
      public @NotNull Dbms getDbms() {
        return Dbms.H2;
      }

      @Override
      public @NotNull DatabaseConnectionPoint getConnectionPoint() {
        throw new UnsupportedOperationException();
      }
    };
    // The wrapper is built from the connection wrapper together with its JDBC metadata.
    myMeta = DatabaseMetaDataWrapper.create(connection, myConnection.getMetaData());
  }

  @AfterEach
  void tearDown() throws SQLException {
    myConnection.close();
  }

  @Test
  void keyColumnsComeInKeyOrder() throws SQLException {
    try (ClosableIt.GroupingIt<TableKey, TableKeyColumn> keys = myMeta.tableKeys(new Table(myPublic, "SAMPLE", null, null))) {
      TableKey key = keys.next();
      assertEquals("PK_SAMPLE", key.name);
      List<String> columns = new ArrayList<>();
      // Each entry joins a column name with its position, so SITE at 1 gives SITE1; the expected
      // list shows positions following the key's order.
      keys.groupIt().forEachRemaining(c -> columns.add(c.column + c.position));
      assertEquals(List.of("SITE1", "BATCH2"), columns);
      // SAMPLE has exactly one key.
      assertFalse(keys.hasNext());
    }
  }

  @Test
  void foreignKeyPairsColumnsWithTheReferencedOnes() throws SQLException {
    try (ClosableIt.GroupingIt<TableFKey, TableFKeyColumn> keys = myMeta.tableFKeyColumns(new Table(myPublic, "READING", null, null))) {
      TableFKey key = keys.next();
      assertEquals("FK_READING_SAMPLE", key.name);
      assertEquals("SAMPLE", key.refTable.name);
      assertEquals("PUBLIC", key.refTable.schema.name);
      // The on delete cascade clause is reported as the JDBC importedKeyCascade rule.
      assertEquals(java.sql.DatabaseMetaData.importedKeyCascade, key.deleteRule);
      List<String> pairs = new ArrayList<>();
      keys.groupIt().forEachRemaining(c -> pairs.add(c.column + "->" + c.refColumn));
      // Each referencing column is paired with its referenced column in key order.
      assertEquals(List.of("SAMPLE_SITE->SITE", "SAMPLE_BATCH->BATCH"), pairs);
    }
  }

  @Test
  void columnsAreGroupedByTableAndLimitedToTheNamedTables() throws SQLException {
    // Only SAMPLE is named, so READING's columns never appear and one group is all there is.
    try (ClosableIt.GroupingIt<Table, TableColumn> it = myMeta.tableColumns(myPublic, null, Set.of("SAMPLE"))) {
      Table table = it.next();
      assertEquals("SAMPLE", table.name);
      List<String> columns = new ArrayList<>();
      it.groupIt().forEachRemaining(c -> columns.add(c.name + ":" + c.typeName + ":" + c.notNull));
      // Primary-key columns report notNull true even though they were declared without not null.
      assertEquals(List.of("SITE:CHARACTER VARYING:true", "BATCH:INTEGER:true", "LABEL:CHARACTER VARYING:false"), columns);
      assertFalse(it.hasNext());
    }
  }

  @Test
  void schemasOfTheGivenCatalogAndTablesOfASchema() throws SQLException {
    List<String> schemas = new ArrayList<>();
    try (ClosableIt<Schema> it = myMeta.schemas(JBIterable.of("LAB"))) {
      it.forEachRemaining(s -> schemas.add(s.database + "." + s.name));
    }
    // Both schemas of catalog LAB, in name order.
    assertEquals(List.of("LAB.INFORMATION_SCHEMA", "LAB.PUBLIC"), schemas);
    List<String> tables = new ArrayList<>();
    try (ClosableIt<Table> it = myMeta.tables(myPublic, null, null)) {
      it.forEachRemaining(t -> tables.add(t.name + ":" + t.type));
    }
    // Tables come in name order, READING before SAMPLE, with H2's table type BASE TABLE.
    assertEquals(List.of("READING:BASE TABLE", "SAMPLE:BASE TABLE"), tables);
  }
}
