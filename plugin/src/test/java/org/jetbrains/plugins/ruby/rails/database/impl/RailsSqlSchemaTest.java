/*
 * Tests the readers for a Rails structure.sql file, feeding them hand-built PSI trees made from
 * dynamic proxies instead of parsed SQL. The psi helper makes a node of any PSI interface answer
 * chosen members by name, and insert and index use it to build INSERT statements and run the
 * registered version index over a fake file. The version tests expect the last value inserted into
 * schema_migrations under key 0, and no entry when the insert has the wrong shape or the file has
 * the wrong name. The parser test expects tables keyed by both bare and schema-qualified name,
 * with views left out.
 */
package org.jetbrains.plugins.ruby.rails.database.impl;

import com.intellij.database.model.DasObject;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.sql.psi.*;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.indexing.FileContent;
import org.jetbrains.plugins.ruby.rails.database.RailsTableDefinition;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Rails SQL schema (structure.sql) readers. The host's SQL engine does not parse here, so each
 * input is the PSI tree the engine builds for the SQL quoted above it.
 */
class RailsSqlSchemaTest {
  /** A PSI node of the given type answering the given members; other default members keep their bodies. */
  @SuppressWarnings("unchecked")
  private static <T> T psi(Class<T> type, Object... answers) {
    Map<String, Object> map = new HashMap<>();
    // Answers come as name/value pairs, so an odd count fails with an out-of-bounds access on the
    // missing value.
    for (int i = 0; i < answers.length; i += 2) map.put((String)answers[i], answers[i + 1]);
    InvocationHandler handler = (proxy, method, args) -> {
      String name = method.getName();
      // containsKey rather than a null check, so a member can be answered with null on purpose.
      if (map.containsKey(name)) return map.get(name);
      // An empty child array by default, so any walk over the tree stops at nodes that were not
      // given children.
      if (name.equals("getChildren")) return new PsiElement[0];
      // Identity hashing and equality let proxies serve as map keys and set members without
      // recursing into the handler.
      if (name.equals("hashCode")) return System.identityHashCode(proxy);
      if (name.equals("equals")) return proxy == args[0];
      if (name.equals("toString")) return type.getSimpleName();
      // Interface default methods run their real bodies, so derived members work on top of the
      // answered ones.
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      return null;
    };
    // The proxy implements only the requested interface, so casts to other PSI types fail.
    return (T)Proxy.newProxyInstance(RailsSqlSchemaTest.class.getClassLoader(), new Class<?>[]{type}, handler);
  }

  private static SqlReferenceExpression ref(String name) {
    return psi(SqlReferenceExpression.class, "getName", name);
  }

  /** INSERT INTO schema_migrations (columns...) VALUES rows..., each row one parenthesized string literal. */
  private static SqlInsertStatement insert(String table, List<String> columns, String... rows) {
    List<SqlExpression> values = new java.util.ArrayList<>();
    for (String row : rows) {
      values.add(psi(SqlParenthesizedExpression.class, "getExpressionList",
                     List.of(psi(SqlStringLiteralExpression.class, "getValue", row))));
    }
    // Column names become reference expressions; only their getName is answered.
    SqlReferenceList columnList = psi(SqlReferenceList.class, "getReferenceList", columns.stream().map(c -> ref(c)).toList());
    // The target pairs the table reference with the column list, as in "schema_migrations
    // (version)".
    SqlTableColumnsList target = psi(SqlTableColumnsList.class, "getTableExpression", ref(table), "getColumnsReferenceList", columnList);
    // Each row is a parenthesized list holding a single string literal, which matches the
    // one-column inserts the index reads.
    SqlInsertDmlInstruction instruction = psi(SqlInsertDmlInstruction.class, "getColumnsList", target,
                                              "getValuesExpression", psi(SqlValuesExpression.class, "getExpressions", JBIterable.from(values)));
    return psi(SqlInsertStatement.class, "getDmlInstruction", instruction);
  }

  /**
   * Builds a fake SqlFile whose children are the given statements and runs the registered version
   * index's indexer over it.
   */
  private static Map<Integer, String> index(PsiElement... statements) {
    SqlFile file = psi(SqlFile.class, "getChildren", statements);
    // The index is taken from the fileBasedIndex extension point, so the test fails unless the
    // descriptor registers it.
    RailsSqlSchemaVersionIndex index = ExtensionPointName.<Object>create("com.intellij.fileBasedIndex").getExtensionList().stream()
      .filter(RailsSqlSchemaVersionIndex.class::isInstance).map(RailsSqlSchemaVersionIndex.class::cast).findFirst().orElseThrow();
    // FileContent must have a single abstract method for this lambda to compile; here it hands the
    // indexer the fake file.
    FileContent content = () -> file;
    return index.getIndexer().map(content);
  }

  /**
   * With rows '20230101000000' and then '20240102000000', the later row is the one stored under
   * key 0; the ar_internal_metadata insert contributes nothing.
   */
  @Test
  void versionIndexReadsTheLastSchemaMigrationsValue() {
    // INSERT INTO ar_internal_metadata (key) VALUES ('environment');
    // INSERT INTO schema_migrations (version) VALUES ('20230101000000'), ('20240102000000');
    assertEquals(Map.of(0, "20240102000000"),
                 index(insert("ar_internal_metadata", List.of("key"), "environment"),
                       insert("schema_migrations", List.of("version"), "20230101000000", "20240102000000")));
  }

  /**
   * An insert with two columns, or with one column not named version, produces no entry.
   */
  @Test
  void versionIndexSkipsOtherInsertsAndFiles() {
    // INSERT INTO schema_migrations (version, note) VALUES ('1'); -- more than one column
    assertEquals(Map.of(), index(insert("schema_migrations", List.of("version", "note"), "1")));
    // INSERT INTO schema_migrations (name) VALUES ('1');
    assertEquals(Map.of(), index(insert("schema_migrations", List.of("name"), "1")));

    // The filter matches the exact, case-sensitive name structure.sql: "Structure.sql" and
    // schema.rb are both rejected.
    var filter = new RailsSqlSchemaVersionIndex().getInputFilter();
    assertTrue(filter.acceptInput(new LightVirtualFile("structure.sql")));
    assertFalse(filter.acceptInput(new LightVirtualFile("Structure.sql")));
    assertFalse(filter.acceptInput(new LightVirtualFile("schema.rb")));
  }

  /**
   * Table users has a parent schema named public, so it is keyed as both "users" and
   * "public.users". Table posts has no parent and gets only "posts". The view is not a table and
   * gets no key.
   */
  @Test
  void schemaParserKeysTablesByBareAndSchemaQualifiedName() {
    // CREATE TABLE public.users (id integer, name varchar(255));
    // CREATE TABLE posts (id integer);
    // CREATE VIEW active_users AS SELECT ...;
    DasObject publicSchema = psi(SqlDefinition.class, "getName", "public");
    SqlColumnDefinition id = psi(SqlColumnDefinition.class, "getName", "id");
    SqlColumnDefinition name = psi(SqlColumnDefinition.class, "getName", "name");
    SqlCreateTableStatement users = psi(SqlCreateTableStatement.class, "getName", "users", "getDasParent", publicSchema,
                                        "getDeclaredColumns", List.of(id, name));
    SqlCreateTableStatement posts = psi(SqlCreateTableStatement.class, "getName", "posts", "getDeclaredColumns", List.of(id));
    SqlDefinition view = psi(SqlCreateViewStatement.class, "getName", "active_users");
    // The parser reads the statements through getDdl; getChildren stays empty here.
    PsiFile file = psi(SqlFile.class, "getDdl", List.of(users, posts, view));

    // the parser the descriptor registers
    org.jetbrains.plugins.ruby.rails.database.RailsSchemaParser parser = ExtensionPointName
      .<org.jetbrains.plugins.ruby.rails.database.RailsSchemaParser>create("org.jetbrains.plugins.ruby.rails.schemaParser").getExtensionList().get(0);
    // The first parser registered for the Rails schemaParser extension point must be the SQL one.
    assertInstanceOf(RailsSqlSchemaParser.class, parser);
    Map<String, RailsTableDefinition> tables = parser.parseSchema(file);

    assertEquals(java.util.Set.of("users", "public.users", "posts"), tables.keySet());
    // Both keys map to the same definition object, not to two copies.
    assertSame(tables.get("users"), tables.get("public.users"));
    // A file of another language has no tables.
    assertEquals(Map.of(), new RailsSqlSchemaParser().parseSchema(psi(PsiFile.class)));
  }
}
