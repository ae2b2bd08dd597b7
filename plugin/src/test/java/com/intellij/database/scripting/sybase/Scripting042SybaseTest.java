package com.intellij.database.scripting.sybase;

import com.intellij.database.scripting.*;
import org.jetbrains.dekaf.Sybase;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Scripting042SybaseTest {
  @Test
  void writesAnIdentityColumnWithItsKeyword() {
    Scripting042Fixtures.Made made = Scripting042Fixtures.table(Sybase.RDBMS, "orders", "id", "name");
    ((Scripting042Model.SybCol)made.table().children.get(0)).autoInc = true;
    ScriptingResult r = SybaseScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.CREATE_DEFINITION, made.model(), List.of(made.table()), null, null,
                                   DefaultScriptingOptions.INSTANCE));
    assertEquals(List.of("create table orders\n(\n    id integer not null identity,\n    name text default 'none',\n    constraint pk primary key (id)\n)"),
                 r.getStatements());
  }

  @Test
  void changesADefaultByDroppingTheOldOneAndAddingTheNew() {
    Scripting042Fixtures.Made from = Scripting042Fixtures.table(Sybase.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.Made to = Scripting042Fixtures.table(Sybase.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.column(to.table(), 1, "text", false, "0");
    List<String> statements = SybaseScriptingService.INSTANCE.makeScript(Scripting042Fixtures.alter(from, to)).getStatements();
    assertEquals(List.of("alter table orders drop constraint default_for_name", "alter table orders add default '0' for name"), statements);
  }

  @Test
  void makesANotNullColumnNullable() {
    Scripting042Fixtures.Made from = Scripting042Fixtures.table(Sybase.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.Made to = Scripting042Fixtures.table(Sybase.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.column(from.table(), 1, "text", true, "'none'");
    List<String> statements = SybaseScriptingService.INSTANCE.makeScript(Scripting042Fixtures.alter(from, to)).getStatements();
    assertEquals(List.of("alter table orders modify name text null"), statements);
  }
}
