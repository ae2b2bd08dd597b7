/*
 * Checks Sybase script generation: the identity keyword on an auto-increment column in CREATE
 * TABLE, and the ALTER statements that come from comparing two fixture tables when a default
 * changes and when NOT NULL is dropped.
 */
package com.intellij.database.scripting.sybase;

import com.intellij.database.scripting.*;
import org.jetbrains.dekaf.Sybase;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScriptingSybaseTest {
  @Test
  void writesAnIdentityColumnWithItsKeyword() {
    // The first child is the id column; setting autoInc on it adds "identity" after "not null".
    ScriptingFixtures.Made made = ScriptingFixtures.table(Sybase.RDBMS, "orders", "id", "name");
    ((ScriptingModel.SybCol)made.table().children.get(0)).autoInc = true;
    ScriptingResult r = SybaseScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.CREATE_DEFINITION, made.model(), List.of(made.table()), null, null,
                                   DefaultScriptingOptions.INSTANCE));
    // The statement list carries the table text without any closing terminator.
    assertEquals(List.of("create table orders\n(\n    id integer not null identity,\n    name text default 'none',\n    constraint pk primary key (id)\n)"),
                 r.getStatements());
  }

  @Test
  void changesADefaultByDroppingTheOldOneAndAddingTheNew() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(Sybase.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(Sybase.RDBMS, "orders", "id", "name");
    // The default of column 1 changes, and the old default is dropped by its constraint name
    // default_for_name before the new one is added.
    ScriptingFixtures.column(to.table(), 1, "text", false, "0");
    List<String> statements = SybaseScriptingService.INSTANCE.makeScript(ScriptingFixtures.alter(from, to)).getStatements();
    assertEquals(List.of("alter table orders drop constraint default_for_name", "alter table orders add default '0' for name"), statements);
  }

  @Test
  void makesANotNullColumnNullable() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(Sybase.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(Sybase.RDBMS, "orders", "id", "name");
    // Here the old state is the one changed to not null; the new nullable column gives a single
    // modify statement that repeats the type.
    ScriptingFixtures.column(from.table(), 1, "text", true, "'none'");
    List<String> statements = SybaseScriptingService.INSTANCE.makeScript(ScriptingFixtures.alter(from, to)).getStatements();
    assertEquals(List.of("alter table orders modify name text null"), statements);
  }
}
