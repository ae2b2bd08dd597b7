/*
 * Checks the SQL Server script generator on creating and dropping a table, altering a column,
 * dropping a key, and disabling constraints. Each test builds a fixture or a ScriptingModel and
 * runs MsScriptingService on a single-model or alteration task. It then compares the statements or
 * the script text.
 */
package com.intellij.database.scripting.mssql;

import com.intellij.database.scripting.*;
import org.jetbrains.dekaf.Mssql;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScriptingMssqlTest {
  @Test
  void createsATableAndDropsItIfItExists() {
    ScriptingFixtures.Made made = ScriptingFixtures.table(Mssql.RDBMS, "orders", "id", "name");
    ScriptingResult created = MsScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.CREATE_DEFINITION, made.model(), List.of(made.table()), null, null,
                                   DefaultScriptingOptions.INSTANCE));
    // The create comes back as one statement with no terminator; the terminator appears only in
    // the script text, as the drop below shows.
    assertEquals(List.of("create table orders\n(\n    id integer not null,\n    name text default 'none',\n    constraint pk primary key (id)\n)"),
                 created.getStatements());
    ScriptingOptions ifExists = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getIF_EXISTS(), true));
    ScriptingResult dropped = MsScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.DROP_COMPLETE, made.model(), List.of(made.table()), null, null, ifExists));
    // getScript() adds ";\n" after the statement, which getStatements() leaves out.
    assertEquals("drop table if exists orders;\n", dropped.getScript());
  }

  @Test
  void altersAColumnWithItsTypeAndNullabilityAndReplacesItsDefault() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(Mssql.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(Mssql.RDBMS, "orders", "id", "name");
    ScriptingFixtures.column(to.table(), 1, "text", true, "0");
    List<String> statements = MsScriptingService.INSTANCE.makeScript(ScriptingFixtures.alter(from, to)).getStatements();
    // Type and nullability go into one alter column. The default is its own constraint, so it is
    // dropped by the name default_for_name and a new one added, with 0 written as '0'.
    assertEquals(List.of("alter table orders alter column name text not null", "alter table orders drop constraint default_for_name",
                         "alter table orders add default '0' for name"), statements);
  }

  @Test
  void dropsAKeyAsAConstraintOfItsTable() {
    ScriptingFixtures.Made made = ScriptingFixtures.table(Mssql.RDBMS, "orders", "id", "name");
    ScriptingResult r = MsScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.DROP_COMPLETE, made.model(), List.of(made.table().children.get(2)), null, null,
                                   DefaultScriptingOptions.INSTANCE));
    // Child 2 of the fixture table is the key pk, which is dropped as a constraint of orders.
    assertEquals(List.of("alter table orders drop constraint pk"), r.getStatements());
  }

  @Test
  void disablesTheChecksOfAForeignKeyButLeavesKeysAlone() {
    ScriptingModel m = new ScriptingModel(Mssql.RDBMS);
    ScriptingModel.Table orders = m.table("orders");
    m.key(orders, "pk", true, "id");
    // Constructed directly rather than through foreignKey(), so that it is an MsFk. It attaches to
    // orders on construction and has no columns or referenced table.
    new ScriptingModel.MsFk(orders, "orders_customer_fk");
    ScriptingResult r = MsScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.DISABLE_CONSTRAINTS, m, List.of(orders), null, null, DefaultScriptingOptions.INSTANCE));
    // Only the foreign key gets nocheck; the primary key pk yields no statement.
    assertEquals(List.of("alter table orders nocheck constraint orders_customer_fk"), r.getStatements());
  }
}
