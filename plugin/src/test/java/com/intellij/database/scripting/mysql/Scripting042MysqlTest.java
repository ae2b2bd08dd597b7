package com.intellij.database.scripting.mysql;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.scripting.*;
import org.jetbrains.dekaf.Mysql;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Scripting042MysqlTest {
  private static ScriptingResult run(Scripting042Fixtures.Made m, ScriptCategory category, List<BasicElement> elements) {
    return MysqlScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(category, m.model(), elements, null, null, DefaultScriptingOptions.INSTANCE));
  }

  private static ScriptingResult alter(Scripting042Fixtures.Made from, Scripting042Fixtures.Made to) {
    return MysqlScriptingService.INSTANCE.makeScript(Scripting042Fixtures.alter(from, to));
  }

  @Test
  void createsATableWithBacktickNamesAndAutoIncrement() {
    Scripting042Fixtures.Made m = Scripting042Fixtures.table(Mysql.RDBMS, "order items", "id", "item name");
    ((Scripting042Model.MyColumn)m.table().children.get(0)).autoInc = true;
    assertEquals("""
                   create table `order items`
                   (
                       id int not null auto_increment,
                       `item name` varchar(50) default 'none',
                       constraint pk primary key (id)
                   );
                   """, run(m, ScriptCategory.CREATE_DEFINITION, List.of(m.table())).getScript());
  }

  @Test
  void dropsATableAndItsPrimaryKey() {
    Scripting042Fixtures.Made m = Scripting042Fixtures.table(Mysql.RDBMS, "orders", "id", "name");
    assertEquals(List.of("drop table orders"), run(m, ScriptCategory.DROP_COMPLETE, List.of(m.table())).getStatements());
    assertEquals(List.of("alter table orders drop primary key"),
                 run(m, ScriptCategory.DROP_COMPLETE, List.of(m.table().children.get(2))).getStatements());
  }

  @Test
  void renamesAColumnWithChangeAndRestatesItsDefinition() {
    Scripting042Fixtures.Made from = Scripting042Fixtures.table(Mysql.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.Made to = Scripting042Fixtures.table(Mysql.RDBMS, "orders", "id", "title");
    assertEquals(List.of("alter table orders change name title varchar(50) default 'none'"), alter(from, to).getStatements());
  }

  @Test
  void changesAColumnTypeWithModify() {
    Scripting042Fixtures.Made from = Scripting042Fixtures.table(Mysql.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.Made to = Scripting042Fixtures.table(Mysql.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.column(to.table(), 1, "varchar(80)", true, null);
    assertEquals(List.of("alter table orders modify name varchar(80) not null"), alter(from, to).getStatements());
  }

  @Test
  void changesTheEngineOfATable() {
    Scripting042Fixtures.Made from = Scripting042Fixtures.table(Mysql.RDBMS, "orders", "id", "name");
    Scripting042Fixtures.Made to = Scripting042Fixtures.table(Mysql.RDBMS, "orders", "id", "name");
    ((Scripting042Model.MyTable)from.table()).engine = "MyISAM";
    ((Scripting042Model.MyTable)to.table()).engine = "InnoDB";
    assertEquals(List.of("alter table orders engine InnoDB"), alter(from, to).getStatements());
  }
}
