/*
 * Checks that the Oracle scripting service turns model elements into the expected table DDL, drop
 * statements, function calls and view refreshes. Each test wraps elements, a script category and
 * options in a single-model task, passes it to makeScript, and compares either the whole script
 * text or the list of statements. The run helper builds a new "orders" fixture table on every
 * call, so no test sees another's model. Options are either the defaults or a map that switches on
 * one option.
 */
package com.intellij.database.scripting.oracle;

import com.intellij.database.model.DasArgument;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.scripting.*;
import org.jetbrains.dekaf.Oracle;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScriptingOracleTest {
  /**
   * When element is null the fixture table is scripted; either way the task uses the model of the
   * fixture built here.
   */
  private static ScriptingResult run(ScriptCategory category, BasicElement element, ScriptingOptions options) {
    ScriptingFixtures.Made made = ScriptingFixtures.table(Oracle.RDBMS, "orders", "id", "name");
    BasicElement target = element != null ? element : made.table();
    return OraScriptingService.INSTANCE.makeScript(new ScriptingSingleModelTask(category, made.model(), List.of(target), null, null, options));
  }

  @Test
  void createsATableEndingTheStatementWithASlashOnItsOwnLine() {
    // Unlike the statement lists below, getScript returns the full text, and in it the statement
    // is closed by a "/" line rather than a semicolon.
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
    // A map that sets only DROP_CASCADE to true is enough to add "cascade constraints" after the
    // table name.
    ScriptingOptions cascade = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getDROP_CASCADE(), true));
    assertEquals(List.of("drop table orders cascade constraints"), run(ScriptCategory.DROP_COMPLETE, null, cascade).getStatements());
  }

  @Test
  void dropsAPrimaryKeyWithoutItsName() {
    ScriptingFixtures.Made made = ScriptingFixtures.table(Oracle.RDBMS, "orders", "id", "name");
    // The fixture's children are the id column, the name column and then the key, so index 2 is
    // the primary key; the expected statement leaves out its name pk.
    BasicElement key = made.table().children.get(2);
    ScriptingResult r = OraScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.DROP_COMPLETE, made.model(), List.of(key), null, null, DefaultScriptingOptions.INSTANCE));
    assertEquals(List.of("alter table orders drop primary key"), r.getStatements());
  }

  @Test
  void callsAFunctionInAnAnonymousBlockWithGuessedArgumentsAndPrintsTheResult() {
    ScriptingModel m = new ScriptingModel(Oracle.RDBMS);
    ScriptingModel.OraFn fn = new ScriptingModel.OraFn(m.schema, "order_total");
    // The return value has an empty name; it becomes the local variable "Result", and the call's
    // value is assigned to it.
    new ScriptingModel.OraArg(fn, "", DasArgument.Direction.RETURN, "number(10,2)");
    // The IN argument gets the guessed value 0, while the OUT argument is declared as a local
    // variable, passed by name, and printed before Result.
    new ScriptingModel.OraArg(fn, "p_id", DasArgument.Direction.IN, "number");
    new ScriptingModel.OraArg(fn, "p_note", DasArgument.Direction.OUT, "varchar2(100)");
    ScriptingResult r = OraScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.EXECUTE, m, List.of(fn), null, null, DefaultScriptingOptions.INSTANCE));
    assertEquals(List.of("""
                           declare
                               Result number(10,2);
                               p_note varchar2(100);
                           begin
                               result := order_total(p_id => 0, p_note => p_note);
                               dbms_output.put_line('p_note = '||p_note);
                               dbms_output.put_line('Result = '||Result);
                           end;"""), r.getStatements());
  }

  @Test
  void refreshesMaterializedViewsInOneSystemProcedureCallWhenAsked() {
    ScriptingModel m = new ScriptingModel(Oracle.RDBMS);
    List<BasicElement> views = List.of(new ScriptingModel.OraMv(m.schema, "daily"), new ScriptingModel.OraMv(m.schema, "weekly"));
    // With system procedures on, both view names are joined with ", " into one refresh call; with
    // defaults, each view gets its own alter statement, in list order.
    ScriptingOptions system = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getUSE_SYSTEM_PROCEDURES(), true));
    assertEquals(List.of("begin dbms_mview.refresh('daily, weekly'); end;"), OraScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.REFRESH, m, views, null, null, system)).getStatements());
    assertEquals(List.of("alter materialized view daily refresh complete", "alter materialized view weekly refresh complete"),
                 OraScriptingService.INSTANCE.makeScript(
                   new ScriptingSingleModelTask(ScriptCategory.REFRESH, m, views, null, null, DefaultScriptingOptions.INSTANCE)).getStatements());
  }
}
