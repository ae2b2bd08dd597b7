/*
 * Checks the Derby script generator on dropping a table and its primary key, and on altering a
 * column whose type Derby can't change.
 */
package com.intellij.database.scripting.derby;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.derby.Derby;
import com.intellij.database.scripting.*;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScriptingDerbyTest {
  @Test
  void dropsATableAndAPrimaryKeyWithoutItsName() {
    ScriptingFixtures.Made made = ScriptingFixtures.table(Derby.RDBMS, "orders", "id", "name");
    assertEquals(List.of("drop table orders"), drop(made, made.table()));
    // The expected statement shows child 2 of the fixture table is its primary key, after the two
    // columns; Derby drops it without naming the constraint.
    assertEquals(List.of("alter table orders drop primary key"), drop(made, made.table().children.get(2)));
  }

  /**
   * Runs a DROP_COMPLETE task for the one element with default options and returns the statements.
   */
  private static List<String> drop(ScriptingFixtures.Made made, BasicElement element) {
    return DerbyScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(ScriptCategory.DROP_COMPLETE, made.model(), List.of(element), null, null,
                                   DefaultScriptingOptions.INSTANCE)).getStatements();
  }

  @Test
  void makesAColumnNotNullAndSaysItCannotChangeItsType() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(Derby.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(Derby.RDBMS, "orders", "id", "name");
    ScriptingFixtures.column(to.table(), 1, "integer", true, "'none'");
    List<String> statements = DerbyScriptingService.INSTANCE.makeScript(ScriptingFixtures.alter(from, to)).getStatements();
    // The unsupported type change comes back as a comment statement, placed before the nullability
    // change that is still made.
    assertEquals(List.of("-- Derby can't change the type of column name: text to integer",
                         "alter table orders alter column name not null"), statements);
  }
}
