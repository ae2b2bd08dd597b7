/*
 * Runs the introspector registered for H2 against an in-memory H2 database holding customers,
 * orders with a named primary key, a foreign key and a descending index, and a mixed-case Notes
 * table. Every test builds the introspector through one helper, which initialises it with a model,
 * routes error messages into myErrors and attaches the shared connection. Some tests pass a
 * DbFakeModel and inspect its nodes; others pass null and read introspector.getModel().
 * introspectNamespaces runs before introspectAuto on the namespace it found. The tests cover model
 * contents, H2 and PostgreSQL DDL, refresh after schema changes, and refusal of bad models or bad
 * use.
 */
package com.intellij.database.dialects.generic.introspector;

import com.intellij.database.Dbms;
import com.intellij.database.DbmsExtension;
import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.dataSource.DatabaseConnectionPoint;
import com.intellij.database.introspection.DBIntrospectionException;
import com.intellij.database.introspection.DBIntrospector;
import com.intellij.database.model.MemoryTextStorage;
import com.intellij.database.model.ModelFactory;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicDatabase;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicLikeColumn;
import com.intellij.database.model.basic.BasicNamespace;
import com.intellij.database.model.basic.BasicSchema;
import com.intellij.database.model.DataType;
import com.intellij.database.scripting.DefaultScriptingOptions;
import com.intellij.database.scripting.ScriptCategory;
import com.intellij.database.scripting.ScriptingFactory;
import com.intellij.database.scripting.ScriptingSingleModelTask;
import com.intellij.database.scripting.postgres.PostgresScriptingService;
import com.intellij.openapi.application.ApplicationManager;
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
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static com.intellij.database.model.ObjectKind.*;
import static org.junit.jupiter.api.Assertions.*;

class DbGenericIntrospectorTest {
  /**
   * A fresh connection per test; H2 discards an in-memory database once its last connection
   * closes, so each test starts from only the setUp tables.
   */
  private Connection myConnection;
  /**
   * Filled by the introspector's error sink; tests assert it is still empty after introspection.
   */
  private final List<String> myErrors = new ArrayList<>();

  @BeforeEach
  void setUp() throws SQLException {
    // H2 upper-cases unquoted names, so the catalog becomes SHOP and the tables CUSTOMERS and
    // ORDERS, while the quoted "Notes" keeps its case.
    myConnection = DriverManager.getConnection("jdbc:h2:mem:shop");
    try (Statement st = myConnection.createStatement()) {
      st.execute("create table customers(id int primary key, name varchar(40) not null)");
      // The constraints are named so the model and the DDL can be checked for PK_ORDERS and
      // FK_ORDERS_CUSTOMER.
      st.execute("create table orders(id int, customer_id int, total decimal(10,2), constraint pk_orders primary key(id)," +
                 " constraint fk_orders_customer foreign key(customer_id) references customers(id))");
      // A descending column, so ReverseColNames and the "TOTAL desc" in the scripts have something
      // to show.
      st.execute("create index idx_orders_total on orders(total desc)");
      st.execute("create table \"Notes\"(id int)");
    }
  }

  @AfterEach
  void tearDown() throws SQLException {
    myConnection.close();
  }

  private DBIntrospector introspector(DbFakeModel model) {
    // the factory the descriptor registers for the DBMS, as the host asks for it
    DBIntrospector.Factory factory = new DbmsExtension<DBIntrospector.Factory>("com.intellij.database.introspector").forDbms(Dbms.H2);
    // Confirms the lookup resolves to the generic introspector's factory, which is the code under
    // test.
    assertInstanceOf(GenericIntrospector.Factory.class, factory);
    DBIntrospector introspector = factory.createIntrospector(Dbms.H2, new ModelFactory(new MemoryTextStorage()));
    // init comes first; the refusal test shows that a second init throws IllegalStateException.
    introspector.init(model);
    introspector.setErrorSink((message, error) -> myErrors.add(message + ": " + error));
    introspector.attachToDB(connection());
    return introspector;
  }

  private DatabaseConnection connection() {
    // Serves only the JDBC connection and the DBMS; getConnectionPoint throws, so any path that
    // needs it fails the test.
    return new DatabaseConnection() {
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
  }

  @Test
  void readsTablesKeysForeignKeysAndIndicesIntoTheModel() {
    // The root takes only DATABASE, so schemas must be placed under the catalog node.
    DbFakeModel model = new DbFakeModel(DATABASE);
    DBIntrospector introspector = introspector(model);
    introspector.introspectNamespaces();

    // H2 reports the in-memory database name, upper-cased, as the connection's catalog.
    DbFakeModel.Node db = model.find("SHOP");
    assertNotNull(db, "the connection's catalog");
    assertEquals(true, db.props.get("Current"));
    assertEquals(Set.of("INFORMATION_SCHEMA", "PUBLIC"), db.names(SCHEMA));
    DbFakeModel.Node pub = model.find("SHOP", "PUBLIC");
    assertEquals(true, pub.props.get("Current"));
    assertEquals(true, pub.props.get("Visible"));
    assertEquals("SHOP", introspector.getCurrentDatabase());

    introspector.introspectAuto((BasicNamespace)pub.proxy);
    assertEquals(List.of(), myErrors);
    assertEquals(Set.of("CUSTOMERS", "ORDERS", "Notes"), pub.names(TABLE));

    DbFakeModel.Node orders = model.find("SHOP", "PUBLIC", "ORDERS");
    // List.copyOf keeps the family's creation order, so this checks that columns arrive in
    // declaration order rather than sorted order.
    assertEquals(List.of("ID", "CUSTOMER_ID", "TOTAL"), List.copyOf(orders.names(COLUMN)));
    assertEquals(List.of("ID", "NAME"), List.copyOf(model.find("SHOP", "PUBLIC", "CUSTOMERS").names(COLUMN)));
    assertEquals(List.of("ID"), List.copyOf(model.find("SHOP", "PUBLIC", "Notes").names(COLUMN)));
    DbFakeModel.Node total = model.find("SHOP", "PUBLIC", "ORDERS", "TOTAL");
    // Position is stored as a short; TOTAL is the third declared column, giving 3.
    assertEquals((short)3, total.props.get("Position"));
    // The specification keeps the precision and scale from decimal(10,2).
    assertEquals("DECIMAL(10,2)", ((DataType)total.props.get("DataType")).getSpecification());

    DbFakeModel.Node pk = model.find("SHOP", "PUBLIC", "ORDERS", "PK_ORDERS");
    assertEquals(KEY, pk.kind);
    assertEquals(true, pk.props.get("Primary"));
    assertEquals(List.of("ID"), pk.props.get("ColNames"));

    DbFakeModel.Node fk = model.find("SHOP", "PUBLIC", "ORDERS", "FK_ORDERS_CUSTOMER");
    assertEquals(FOREIGN_KEY, fk.kind);
    assertEquals(List.of("CUSTOMER_ID"), fk.props.get("ColNames"));
    assertEquals("CUSTOMERS", fk.props.get("RefTableName"));
    assertEquals(List.of("ID"), fk.props.get("RefColNames"));

    DbFakeModel.Node index = model.find("SHOP", "PUBLIC", "ORDERS", "IDX_ORDERS_TOTAL");
    assertEquals(List.of("TOTAL"), index.props.get("ColNames"));
    assertEquals(Set.of("TOTAL"), index.props.get("ReverseColNames"));
    assertEquals(false, index.props.get("Unique"));
    // H2's own indices of the keys (PRIMARY_KEY_n) and the foreign key (FK_ORDERS_CUSTOMER_INDEX_n) come with them
    assertEquals(Set.of("IDX_ORDERS_TOTAL"), orders.names(INDEX));

    // H2 keeps plain names in upper case, so only the mixed-case name needs quotes
    assertEquals(true, model.find("SHOP", "PUBLIC", "Notes").props.get("NameQuoted"));
    assertEquals(false, orders.props.get("NameQuoted"));
  }

  @Test
  void theModelFactoryModelTakesEveryTableWithItsOwnColumns() {
    // With a null model, this test reads the model the introspector exposes.
    DBIntrospector introspector = introspector(null);
    introspector.introspectNamespaces();
    BasicElement db = child(introspector.getModel().getRoot(), DATABASE, "SHOP");
    BasicElement pub = child(db, SCHEMA, "PUBLIC");
    assertTrue(((BasicSchema)pub).isCurrent());
    introspector.introspectAuto((BasicNamespace)pub);
    assertEquals(List.of(), myErrors);

    // TreeMap gives sorted, stable output in a failure message; the column lists still compare in
    // order.
    Map<String, List<String>> columns = new TreeMap<>();
    for (BasicElement table : pub.familyOf(TABLE)) {
      for (BasicElement column : table.familyOf(COLUMN)) columns.computeIfAbsent(table.getName(), k -> new ArrayList<>()).add(column.getName());
    }
    assertEquals(Map.of("CUSTOMERS", List.of("ID", "NAME"), "ORDERS", List.of("ID", "CUSTOMER_ID", "TOTAL"), "Notes", List.of("ID")), columns);
    BasicLikeColumn total = (BasicLikeColumn)child(child(pub, TABLE, "ORDERS"), COLUMN, "TOTAL");
    assertEquals("DECIMAL(10,2)", total.getDataType().getSpecification());
    // The column's parent is the table, whose parent is the very same schema instance.
    assertSame(pub, total.getParent().getParent());
  }

  @Test
  void theIntrospectedTablesGiveH2AndPostgresDdlAndTheH2ScriptRuns() throws SQLException {
    DBIntrospector introspector = introspector(null);
    introspector.introspectNamespaces();
    BasicElement pub = child(child(introspector.getModel().getRoot(), DATABASE, "SHOP"), SCHEMA, "PUBLIC");
    introspector.introspectAuto((BasicNamespace)pub);
    // ORDERS is listed before CUSTOMERS, so the ordering check below shows that the scripting puts
    // the referenced table first on its own.
    ScriptingSingleModelTask task = new ScriptingSingleModelTask(
      ScriptCategory.CREATE_DEFINITION, introspector.getModel(), List.of(child(pub, TABLE, "ORDERS"), child(pub, TABLE, "CUSTOMERS")),
      null, null, DefaultScriptingOptions.INSTANCE);
    // the scripting service the registered factory picks for the model's DBMS
    String h2 = ApplicationManager.getApplication().getService(ScriptingFactory.class)
      .createScriptingService(introspector.getModel()).makeScript(task).getScript();
    // The same task is handed directly to the PostgreSQL scripting service, so both scripts must
    // pass the same checks.
    String pg = PostgresScriptingService.INSTANCE.makeScript(task).getScript();
    for (String script : List.of(h2, pg)) {
      assertTrue(script.indexOf("create table CUSTOMERS") < script.indexOf("create table ORDERS"), script);
      assertTrue(script.contains("primary key (ID)") && script.contains("constraint PK_ORDERS primary key (ID)"), script);
      assertTrue(script.contains("constraint FK_ORDERS_CUSTOMER foreign key (CUSTOMER_ID) references CUSTOMERS (ID)"), script);
      assertTrue(script.contains("create index IDX_ORDERS_TOTAL on ORDERS (TOTAL desc)"), script);
    }
    // A separate, empty in-memory database, so the H2 script meets no existing tables.
    try (Connection empty = DriverManager.getConnection("jdbc:h2:mem:empty"); Statement st = empty.createStatement()) {
      // Statements are split on semicolon plus newline, and blank pieces are skipped.
      for (String statement : h2.split(";\n")) if (!statement.isBlank()) st.execute(statement);
      st.execute("insert into customers values (1, 'Ann')");
      // No customer 2 exists, so the recreated foreign key must reject this row.
      assertThrows(SQLException.class, () -> st.execute("insert into orders values (1, 2, 3.5)"));
    }
  }

  private static BasicElement child(BasicElement parent, ObjectKind kind, String name) {
    // Exact, case-sensitive name match; fail throws, and its generic return type only lets it
    // stand in a return.
    for (BasicElement child : parent.familyOf(kind)) if (child.getName().equals(name)) return child;
    return fail(kind + " " + name + " not in " + parent.getName());
  }

  @Test
  void refreshDropsWhatTheDatabaseNoLongerHas() throws SQLException {
    DbFakeModel model = new DbFakeModel(DATABASE);
    DBIntrospector introspector = introspector(model);
    introspector.introspectNamespaces();
    BasicSchema pub = (BasicSchema)model.find("SHOP", "PUBLIC").proxy;
    introspector.introspectAuto(pub);
    try (Statement st = myConnection.createStatement()) {
      // Dropping the foreign key and a table between the two runs means the second introspectAuto
      // must remove them from the model.
      st.execute("alter table orders drop constraint fk_orders_customer");
      st.execute("drop table \"Notes\"");
    }
    introspector.introspectAuto(pub);
    // Notes and FK_ORDERS_CUSTOMER are gone while PK_ORDERS survives the refresh.
    assertEquals(Set.of("CUSTOMERS", "ORDERS"), model.find("SHOP", "PUBLIC").names(TABLE));
    assertEquals(Set.of(), model.find("SHOP", "PUBLIC", "ORDERS").names(FOREIGN_KEY));
    assertEquals(Set.of("PK_ORDERS"), model.find("SHOP", "PUBLIC", "ORDERS").names(KEY));
  }

  @Test
  void schemaOnlyModelTakesSchemasUnderItsRoot() {
    // A root holding schemas directly, with no catalog level.
    DbFakeModel model = new DbFakeModel(SCHEMA);
    DBIntrospector introspector = introspector(model);
    introspector.introspectNamespaces();
    assertEquals(Set.of("INFORMATION_SCHEMA", "PUBLIC"), model.root.names(SCHEMA));
    assertEquals(true, model.find("PUBLIC").props.get("Current"));
    introspector.introspectAuto((BasicSchema)model.find("PUBLIC").proxy);
    assertEquals(Set.of("CUSTOMERS", "ORDERS", "Notes"), model.find("PUBLIC").names(TABLE));
  }

  @Test
  void refusesModelsWithoutNamespacesAndUnattachedOrRepeatedUse() {
    // A root with no families has no database or schema namespace to fill.
    DBIntrospector introspector = introspector(new DbFakeModel());
    DBIntrospectionException e = assertThrows(DBIntrospectionException.class, introspector::introspectNamespaces);
    assertEquals("Model does not contain database/schema namespace", e.getMessage());
    // Once initialised, the introspector refuses any further init.
    assertThrows(IllegalStateException.class, () -> introspector.init(new DbFakeModel(DATABASE)));
    introspector.detachFromDB();
    // After detachFromDB, introspection fails with an AssertionError rather than a checked
    // exception.
    assertThrows(AssertionError.class, () -> introspector.introspectDatabaseSchemas(new BasicDatabase[0]));
  }
}
