/*
 * Checks the MySQL script generator: backtick quoting and auto_increment in a create, dropping a
 * table and its primary key, and the change, modify and engine forms of alter table. run() wraps
 * elements in a single-model task with default options, while alter() hands a fixture alteration
 * task straight to the service.
 */
package com.intellij.database.scripting.mysql;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.scripting.*;
import org.jetbrains.dekaf.Mysql;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScriptingMysqlTest {
  private static ScriptingResult run(ScriptingFixtures.Made m, ScriptCategory category, List<BasicElement> elements) {
    return MysqlScriptingService.INSTANCE.makeScript(
      new ScriptingSingleModelTask(category, m.model(), elements, null, null, DefaultScriptingOptions.INSTANCE));
  }

  private static ScriptingResult alter(ScriptingFixtures.Made from, ScriptingFixtures.Made to) {
    return MysqlScriptingService.INSTANCE.makeScript(ScriptingFixtures.alter(from, to));
  }

  @Test
  void createsATableWithBacktickNamesAndAutoIncrement() {
    // Spaces in the table and column names make them come out in backticks. The cast below works
    // because MySQL columns are made as MyColumn, and setting autoInc on id yields auto_increment.
    ScriptingFixtures.Made m = ScriptingFixtures.table(Mysql.RDBMS, "order items", "id", "item name");
    ((ScriptingModel.MyColumn)m.table().children.get(0)).autoInc = true;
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
    ScriptingFixtures.Made m = ScriptingFixtures.table(Mysql.RDBMS, "orders", "id", "name");
    assertEquals(List.of("drop table orders"), run(m, ScriptCategory.DROP_COMPLETE, List.of(m.table())).getStatements());
    // Child 2 is the primary key, which MySQL drops without naming it.
    assertEquals(List.of("alter table orders drop primary key"),
                 run(m, ScriptCategory.DROP_COMPLETE, List.of(m.table().children.get(2))).getStatements());
  }

  @Test
  void renamesAColumnWithChangeAndRestatesItsDefinition() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(Mysql.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(Mysql.RDBMS, "orders", "id", "title");
    // change restates the whole definition, here varchar(50) with default 'none', even though only
    // the name differs.
    assertEquals(List.of("alter table orders change name title varchar(50) default 'none'"), alter(from, to).getStatements());
  }

  @Test
  void changesAColumnTypeWithModify() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(Mysql.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(Mysql.RDBMS, "orders", "id", "name");
    ScriptingFixtures.column(to.table(), 1, "varchar(80)", true, null);
    // A type change without a rename uses modify with the full new definition.
    assertEquals(List.of("alter table orders modify name varchar(80) not null"), alter(from, to).getStatements());
  }

  @Test
  void changesTheEngineOfATable() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(Mysql.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(Mysql.RDBMS, "orders", "id", "name");
    ((ScriptingModel.MyTable)from.table()).engine = "MyISAM";
    ((ScriptingModel.MyTable)to.table()).engine = "InnoDB";
    // Only the engine differs between the two tables, MyISAM before and InnoDB after, so the
    // single statement sets the new engine.
    assertEquals(List.of("alter table orders engine InnoDB"), alter(from, to).getStatements());
  }
}
