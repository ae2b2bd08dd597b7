/*
 * Checks Postgres script generation for creating, dropping, renaming and altering tables, columns,
 * functions and schemas. The task helper builds single-model tasks over a fixture. alter builds a
 * task that compares two fixtures through ScriptingFixtures.alter, the first as the old state and
 * the second as the new one. Both kinds of task go through run to PostgresScriptingService.
 * Results are checked either as whole script text or as statement lists.
 */
package com.intellij.database.scripting.postgres;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.scripting.*;
import org.jetbrains.dekaf.Postgres;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScriptingPostgresTest {
  private static ScriptingResult run(ScriptingTask task) {
    return PostgresScriptingService.INSTANCE.makeScript(task);
  }

  private static ScriptingSingleModelTask task(ScriptingFixtures.Made m, ScriptCategory category, List<BasicElement> elements, ScriptingOptions options) {
    return new ScriptingSingleModelTask(category, m.model(), elements, null, null, options);
  }

  private static ScriptingResult alter(ScriptingFixtures.Made from, ScriptingFixtures.Made to) {
    return run(ScriptingFixtures.alter(from, to));
  }

  @Test
  void createsATableWithItsPrimaryKey() {
    // The mixed-case name "Orders" is written in double quotes, while the lower-case "orders" in
    // other tests is not.
    ScriptingFixtures.Made m = ScriptingFixtures.table(Postgres.RDBMS, "Orders", "id", "name");
    ScriptingResult r = run(task(m, ScriptCategory.CREATE_DEFINITION, List.of(m.table()), DefaultScriptingOptions.INSTANCE));
    assertEquals("""
                   create table "Orders"
                   (
                       id integer not null,
                       name text default 'none',
                       constraint pk primary key (id)
                   );
                   """, r.getScript());
  }

  @Test
  void createsAFunctionQuotingItsBodyWithADelimiterTheBodyLacks() {
    ScriptingModel m = new ScriptingModel(Postgres.RDBMS);
    ScriptingModel.PgFunction f = new ScriptingModel.PgFunction(m.schema, "greet");
    f.arguments = "who text";
    f.results = "text";
    f.language = "sql";
    // The body contains "$$", so the expected output quotes it with the $fun$ tag, which the body
    // does not contain; with default options the function is created with "or replace".
    f.body = "select '$$' || who";
    ScriptingResult r = run(new ScriptingSingleModelTask(ScriptCategory.CREATE_DEFINITION, m, List.of(f), null, null,
                                                         DefaultScriptingOptions.INSTANCE));
    assertEquals(List.of("create or replace function greet(who text) returns text language sql as $fun$select '$$' || who$fun$"),
                 r.getStatements());
  }

  @Test
  void dropsTheTableWithIfExistsAndCascadeWhenAsked() {
    ScriptingFixtures.Made m = ScriptingFixtures.table(Postgres.RDBMS, "orders", "id", "name");
    assertEquals(List.of("drop table orders"),
                 run(task(m, ScriptCategory.DROP_COMPLETE, List.of(m.table()), DefaultScriptingOptions.INSTANCE)).getStatements());
    // Both options set together: "if exists" follows "drop table" and "cascade" comes at the end.
    ScriptingOptions options = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getIF_EXISTS(), true,
                                                                ScriptingOptionStatic.INSTANCE.getDROP_CASCADE(), true));
    assertEquals(List.of("drop table if exists orders cascade"),
                 run(task(m, ScriptCategory.DROP_COMPLETE, List.of(m.table()), options)).getStatements());
  }

  @Test
  void dropsAPrimaryKeyAsAConstraint() {
    ScriptingFixtures.Made m = ScriptingFixtures.table(Postgres.RDBMS, "orders", "id", "name");
    // Child 2 of the fixture is the primary key; Postgres drops it as a constraint by its name pk.
    BasicElement key = m.table().getChildren().get(2);
    assertEquals(List.of("alter table orders drop constraint pk"),
                 run(task(m, ScriptCategory.DROP_COMPLETE, List.of(key), DefaultScriptingOptions.INSTANCE)).getStatements());
  }

  @Test
  void renamesATable() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(Postgres.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(Postgres.RDBMS, "purchases", "id", "name");
    // Only the table name differs between the two fixtures, so the diff is a single rename.
    assertEquals(List.of("alter table orders rename to purchases"), alter(from, to).getStatements());
  }

  @Test
  void renamesAColumn() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(Postgres.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(Postgres.RDBMS, "orders", "id", "title");
    // getScript ends each statement with ";" and a newline.
    assertEquals("alter table orders rename column name to title;\n", alter(from, to).getScript());
  }

  @Test
  void swapsTwoColumnNamesThroughATemporaryName() {
    // The two columns swap names, so renaming a to b at once would clash with the existing b; b is
    // first moved to b_dg_tmp, then a becomes b, then the temporary name becomes a.
    ScriptingFixtures.Made from = ScriptingFixtures.table(Postgres.RDBMS, "orders", "a", "b");
    ScriptingFixtures.Made to = ScriptingFixtures.table(Postgres.RDBMS, "orders", "b", "a");
    ScriptingResult r = alter(from, to);
    assertEquals(List.of("alter table orders rename column b to b_dg_tmp",
                         "alter table orders rename column a to b",
                         "alter table orders rename column b_dg_tmp to a"), r.getStatements());
  }

  @Test
  void altersTypeNullabilityAndDefaultOfAColumn() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(Postgres.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(Postgres.RDBMS, "orders", "id", "name");
    // Column 1 ("name") in the new state becomes varchar(20), not null, with no default. Compared
    // with the fixture's nullable text column with default 'none', this gives three statements in
    // the order type, nullability, default.
    ScriptingFixtures.column(to.table(), 1, "varchar(20)", true, null);
    ScriptingResult r = alter(from, to);
    assertEquals(List.of("alter table orders alter column name type varchar(20)",
                         "alter table orders alter column name set not null",
                         "alter table orders alter column name drop default"), r.getStatements());
  }

  @Test
  void dropsASchemaWithCascadeWhenAsked() {
    ScriptingFixtures.Made m = ScriptingFixtures.table(Postgres.RDBMS, "orders", "id", "name");
    // The fixture's schema is named public; DROP_CASCADE adds cascade to the schema drop too.
    ScriptingOptions options = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getDROP_CASCADE(), true));
    assertEquals(List.of("drop schema public cascade"),
                 run(task(m, ScriptCategory.DROP_COMPLETE, List.of(m.model().schema), options)).getStatements());
  }
}
