/*
 * Checks the statements the Postgres scripting service makes when a trigger or a rule is disabled
 * or enabled. The Tbl record stands in for a table with no columns, and anonymous Trigger and Rule
 * objects name it as their parent. The run helper scripts one element at a time and returns its
 * statement list. Options switch on "if exists" or the handling of rules.
 */
package com.intellij.database.scripting.postgres;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.*;
import com.intellij.database.model.families.NamingFamily;
import com.intellij.database.model.postgres.PostgresRule;
import com.intellij.database.model.postgres.PostgresTable;
import com.intellij.database.model.postgres.PostgresTrigger;
import com.intellij.database.scripting.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.dekaf.Postgres;
import org.junit.jupiter.api.Test;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Enable/disable scripts of Postgres triggers and rules: the categories route to PgEnableDisableGenerator. */
class ScriptingPgEnableDisableTest {
  /**
   * The record components are named like the getters, so their accessors implement getModel,
   * getName and getParent; only the kind and the columns are written out.
   */
  private record Tbl(BasicModel getModel, String getName, BasicElement getParent) implements PostgresTable {
    @Override public ObjectKind getKind() { return ObjectKind.TABLE; }
    /**
     * An empty column family: get gives null for any name, and both the name set and the iterator
     * are empty.
     */
    @Override public @NotNull NamingFamily<? extends BasicLikeColumn> getColumns() {
      return new NamingFamily<>() {
        @Override public BasicLikeColumn get(@NotNull String name) { return null; }
        @Override public @NotNull Set<String> getNames() { return Set.of(); }
        @Override public @NotNull Iterator<BasicLikeColumn> iterator() { return List.<BasicLikeColumn>of().iterator(); }
      };
    }
  }

  /**
   * Named private subinterfaces let the anonymous classes below implement the Postgres trigger and
   * rule types.
   */
  private interface Trigger extends PostgresTrigger {}
  private interface Rule extends PostgresRule {}

  /**
   * The task takes its model from the element itself, so the element must return a model.
   */
  private static List<String> run(ScriptCategory category, BasicElement element, ScriptingOptions options) {
    return PostgresScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(category, element.getModel(), List.of(element), null, null, options)).getStatements();
  }

  @Test
  void disablesATriggerWithIfExistsAndARuleOnlyWhenRulesAreConsidered() {
    ScriptingModel m = new ScriptingModel(Postgres.RDBMS);
    Tbl orders = new Tbl(m, "orders", m.schema);
    Trigger audit = new Trigger() {
      public BasicModel getModel() { return m; }
      public ObjectKind getKind() { return ObjectKind.TRIGGER; }
      public String getName() { return "audit"; }
      public BasicElement getParent() { return orders; }
    };
    Rule noDelete = new Rule() {
      public BasicModel getModel() { return m; }
      public ObjectKind getKind() { return ObjectKind.RULE; }
      public String getName() { return "no_delete"; }
      public BasicElement getParent() { return orders; }
    };
    // With IF_EXISTS on, "if exists" goes between "alter table" and the table name.
    ScriptingOptions ifExists = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getIF_EXISTS(), true));
    assertEquals(List.of("alter table if exists orders disable trigger audit"),
                 run(ScriptCategory.DISABLE_CONSTRAINTS, audit, ifExists));
    // "if exists" belongs to disabling only.
    assertEquals(List.of("alter table orders enable trigger audit"), run(ScriptCategory.ENABLE_CONSTRAINTS, audit, ifExists));

    // With default options a rule yields an empty statement list; CONSIDER_RULES must be on for
    // "disable rule" to appear.
    assertEquals(List.of(), run(ScriptCategory.DISABLE_CONSTRAINTS, noDelete, DefaultScriptingOptions.INSTANCE));
    ScriptingOptions rules = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getCONSIDER_RULES(), true));
    assertEquals(List.of("alter table orders disable rule no_delete"), run(ScriptCategory.DISABLE_CONSTRAINTS, noDelete, rules));
  }
}
