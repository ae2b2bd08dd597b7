package com.intellij.database.scripting.oracle;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.scripting.*;
import org.jetbrains.dekaf.Oracle;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Scripting042OracleTest {
  private static ScriptingResult run(ScriptCategory category, BasicElement element, ScriptingOptions options) {
    Scripting042Fixtures.Made made = Scripting042Fixtures.table(Oracle.RDBMS, "orders", "id", "name");
    BasicElement target = element != null ? element : made.table();
    return OraScriptingService.INSTANCE.makeScript(new ScriptingSingleModelTask(category, made.model(), List.of(target), null, null, options));
  }

  @Test
  void createsATableEndingTheStatementWithASlashOnItsOwnLine() {
    assertEquals("""
                   create table orders
                   (
                       id integer not null,
                       name text default 'none',
                       constraint pk primary key (id)
                   )
                   /
                   """, run(ScriptCategory.CREATE_DEFINITION, null, DefaultScriptingOptions.INSTANCE).getScript());
  }

  @Test
  void dropsATableWithItsConstraintsOnlyWhenCascadeIsAsked() {
    assertEquals(List.of("drop table orders"), run(ScriptCategory.DROP_COMPLETE, null, DefaultScriptingOptions.INSTANCE).getStatements());
    ScriptingOptions cascade = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getDROP_CASCADE(), true));
    assertEquals(List.of("drop table orders cascade constraints"), run(ScriptCategory.DROP_COMPLETE, null, cascade).getStatements());
  }

  @Test
  void dropsAPrimaryKeyWithoutItsName() {
    Scripting042Fixtures.Made made = Scripting042Fixtures.table(Oracle.RDBMS, "orders", "id", "name");
    BasicElement key = made.table().children.get(2);
    ScriptingResult r = OraScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.DROP_COMPLETE, made.model(), List.of(key), null, null, DefaultScriptingOptions.INSTANCE));
    assertEquals(List.of("alter table orders drop primary key"), r.getStatements());
  }
}
