package com.intellij.database.scripting.h2;

import com.intellij.database.scripting.Scripting042Fixtures;
import org.jetbrains.dekaf.H2db;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Scripting042H2Test {
  @Test
  void renamesAColumnAndRedefinesItWhenItsTypeChanges() {
    Scripting042Fixtures.Made from = Scripting042Fixtures.table(H2db.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.Made to = Scripting042Fixtures.table(H2db.RDBMS, "orders", "id", "title");
    Scripting042Fixtures.column(to.table(), 1, "varchar(20)", true, null);
    List<String> statements = H2ScriptingService.INSTANCE.makeScript(Scripting042Fixtures.alter(from, to)).getStatements();
    assertEquals(List.of("alter table orders alter column name rename to title",
                         "alter table orders alter column title varchar(20) not null"), statements);
  }

  @Test
  void restatesTheNewDefaultWhenItRedefinesAColumn() {
    Scripting042Fixtures.Made from = Scripting042Fixtures.table(H2db.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.Made to = Scripting042Fixtures.table(H2db.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.column(to.table(), 1, "varchar(20)", false, "'x'");
    List<String> statements = H2ScriptingService.INSTANCE.makeScript(Scripting042Fixtures.alter(from, to)).getStatements();
    assertEquals(List.of("alter table orders alter column name varchar(20) default 'x'"), statements);
  }
}
