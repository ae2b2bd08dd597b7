package com.intellij.database.scripting.postgres;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.scripting.*;
import org.jetbrains.dekaf.Postgres;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Scripting042PostgresTest {
  private static ScriptingResult run(ScriptingTask task) {
    return PostgresScriptingService.INSTANCE.makeScript(task);
  }

  private static ScriptingSingleModelTask task(Scripting042Fixtures.Made m, ScriptCategory category, List<BasicElement> elements, ScriptingOptions options) {
    return new ScriptingSingleModelTask(category, m.model(), elements, null, null, options);
  }

  private static ScriptingResult alter(Scripting042Fixtures.Made from, Scripting042Fixtures.Made to) {
    return run(Scripting042Fixtures.alter(from, to));
  }

  @Test
  void createsATableWithItsPrimaryKey() {
    Scripting042Fixtures.Made m = Scripting042Fixtures.table(Postgres.RDBMS, "Orders", "id", "name");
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
    Scripting042Model m = new Scripting042Model(Postgres.RDBMS);
    Scripting042Model.PgFunction f = new Scripting042Model.PgFunction(m.schema, "greet");
    f.arguments = "who text";
    f.results = "text";
    f.language = "sql";
    f.body = "select '$$' || who";
    ScriptingResult r = run(new ScriptingSingleModelTask(ScriptCategory.CREATE_DEFINITION, m, List.of(f), null, null,
                                                         DefaultScriptingOptions.INSTANCE));
    assertEquals(List.of("create or replace function greet(who text) returns text language sql as $fun$select '$$' || who$fun$"),
                 r.getStatements());
  }

  @Test
  void dropsTheTableWithIfExistsAndCascadeWhenAsked() {
    Scripting042Fixtures.Made m = Scripting042Fixtures.table(Postgres.RDBMS, "orders", "id", "name");
    assertEquals(List.of("drop table orders"),
                 run(task(m, ScriptCategory.DROP_COMPLETE, List.of(m.table()), DefaultScriptingOptions.INSTANCE)).getStatements());
    ScriptingOptions options = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getIF_EXISTS(), true,
                                                                ScriptingOptionStatic.INSTANCE.getDROP_CASCADE(), true));
    assertEquals(List.of("drop table if exists orders cascade"),
                 run(task(m, ScriptCategory.DROP_COMPLETE, List.of(m.table()), options)).getStatements());
  }

  @Test
  void dropsAPrimaryKeyAsAConstraint() {
    Scripting042Fixtures.Made m = Scripting042Fixtures.table(Postgres.RDBMS, "orders", "id", "name");
    BasicElement key = m.table().getChildren().get(2);
    assertEquals(List.of("alter table orders drop constraint pk"),
                 run(task(m, ScriptCategory.DROP_COMPLETE, List.of(key), DefaultScriptingOptions.INSTANCE)).getStatements());
  }

  @Test
  void renamesATable() {
    Scripting042Fixtures.Made from = Scripting042Fixtures.table(Postgres.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.Made to = Scripting042Fixtures.table(Postgres.RDBMS, "purchases", "id", "name");
    assertEquals(List.of("alter table orders rename to purchases"), alter(from, to).getStatements());
  }

  @Test
  void renamesAColumn() {
    Scripting042Fixtures.Made from = Scripting042Fixtures.table(Postgres.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.Made to = Scripting042Fixtures.table(Postgres.RDBMS, "orders", "id", "title");
    assertEquals("alter table orders rename column name to title;\n", alter(from, to).getScript());
  }

  @Test
  void swapsTwoColumnNamesThroughATemporaryName() {
    Scripting042Fixtures.Made from = Scripting042Fixtures.table(Postgres.RDBMS, "orders", "a", "b");
    Scripting042Fixtures.Made to = Scripting042Fixtures.table(Postgres.RDBMS, "orders", "b", "a");
    ScriptingResult r = alter(from, to);
    assertEquals(List.of("alter table orders rename column b to b_dg_tmp",
                         "alter table orders rename column a to b",
                         "alter table orders rename column b_dg_tmp to a"), r.getStatements());
  }

  @Test
  void altersTypeNullabilityAndDefaultOfAColumn() {
    Scripting042Fixtures.Made from = Scripting042Fixtures.table(Postgres.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.Made to = Scripting042Fixtures.table(Postgres.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.column(to.table(), 1, "varchar(20)", true, null);
    ScriptingResult r = alter(from, to);
    assertEquals(List.of("alter table orders alter column name type varchar(20)",
                         "alter table orders alter column name set not null",
                         "alter table orders alter column name drop default"), r.getStatements());
  }

  @Test
  void dropsASchemaWithCascadeWhenAsked() {
    Scripting042Fixtures.Made m = Scripting042Fixtures.table(Postgres.RDBMS, "orders", "id", "name");
    ScriptingOptions options = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getDROP_CASCADE(), true));
    assertEquals(List.of("drop schema public cascade"),
                 run(task(m, ScriptCategory.DROP_COMPLETE, List.of(m.model().schema), options)).getStatements());
  }
}
