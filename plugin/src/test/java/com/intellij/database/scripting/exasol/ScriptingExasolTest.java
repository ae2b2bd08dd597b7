/*
 * Checks the Exasol script generator on a create with a distribution key and an identity column,
 * and on a drop with the if-exists and cascade options.
 */
package com.intellij.database.scripting.exasol;

import com.intellij.database.model.properties.SequenceIdentity;
import com.intellij.database.scripting.*;
import org.jetbrains.dekaf.Exasol;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScriptingExasolTest {
  @Test
  void createsATableDistributedByItsKeyWithTheIdentityStartingAtTheSequencesNextValue() {
    ScriptingFixtures.Made made = ScriptingFixtures.table(Exasol.RDBMS, "orders", "id", "name");
    // The cast holds because the model makes the columns of an Exasol table as ExaCol.
    ScriptingModel.ExaCol id = (ScriptingModel.ExaCol)made.table().children.get(0);
    id.distKey = true;
    id.identity = new SequenceIdentity(42);
    // With this option on, the identity is written with the sequence's value, 42 here, giving
    // identity(42) in the expected text.
    ScriptingOptions options = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getCONSIDER_CURRENT_SEQUENCE_VALUE(), true));
    ScriptingResult r = ExasolScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.CREATE_DEFINITION, made.model(), List.of(made.table()), null, null, options));
    // Exasol output ends the statement with a / line rather than a semicolon. The distribute by
    // clause comes first inside the parentheses, unindented.
    assertEquals("""
                   create table orders
                   (
                   distribute by id,
                       id integer not null identity(42),
                       name text default 'none',
                       constraint pk primary key (id)
                   )
                   /
                   """, r.getScript());
  }

  @Test
  void dropsATableWithItsConstraintsWhenAsked() {
    ScriptingFixtures.Made made = ScriptingFixtures.table(Exasol.RDBMS, "orders", "id", "name");
    ScriptingOptions options = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getIF_EXISTS(), true,
                                                                ScriptingOptionStatic.INSTANCE.getDROP_CASCADE(), true));
    ScriptingResult r = ExasolScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.DROP_COMPLETE, made.model(), List.of(made.table()), null, null, options));
    // The DROP_CASCADE option comes out as cascade constraints after the table name.
    assertEquals(List.of("drop table if exists orders cascade constraints"), r.getStatements());
  }
}
