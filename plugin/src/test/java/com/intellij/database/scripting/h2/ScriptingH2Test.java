/*
 * Checks how the H2 script generator renames a column and redefines it when its type, nullability
 * or default changes.
 */
package com.intellij.database.scripting.h2;

import com.intellij.database.scripting.ScriptingFixtures;
import org.jetbrains.dekaf.H2db;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScriptingH2Test {
  @Test
  void renamesAColumnAndRedefinesItWhenItsTypeChanges() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(H2db.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(H2db.RDBMS, "orders", "id", "title");
    ScriptingFixtures.column(to.table(), 1, "varchar(20)", true, null);
    List<String> statements = H2ScriptingService.INSTANCE.makeScript(ScriptingFixtures.alter(from, to)).getStatements();
    // H2 renames through alter column ... rename to. It then redefines the column by its new name,
    // with type and nullability in one statement.
    assertEquals(List.of("alter table orders alter column name rename to title",
                         "alter table orders alter column title varchar(20) not null"), statements);
  }

  @Test
  void restatesTheNewDefaultWhenItRedefinesAColumn() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(H2db.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(H2db.RDBMS, "orders", "id", "name");
    ScriptingFixtures.column(to.table(), 1, "varchar(20)", false, "'x'");
    List<String> statements = H2ScriptingService.INSTANCE.makeScript(ScriptingFixtures.alter(from, to)).getStatements();
    // Redefining the column restates the new default inside the same statement, so no separate
    // default statement follows.
    assertEquals(List.of("alter table orders alter column name varchar(20) default 'x'"), statements);
  }
}
