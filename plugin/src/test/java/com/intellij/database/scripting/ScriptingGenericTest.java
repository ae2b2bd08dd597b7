/*
 * Checks the generic script generator against small hand-built models. It covers create and drop
 * order across foreign keys, breaking a foreign-key cycle, dropping a column and a constraint
 * through alter table, schema drop options, and a column rename followed by an alteration. Each
 * test builds a ScriptingModel or fixture and wraps the chosen elements in a
 * ScriptingSingleModelTask. It then runs GenericScriptingService and compares either the whole
 * script text or the list of statements.
 */
package com.intellij.database.scripting;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.scripting.generic.GenericScriptingService;
import org.jetbrains.dekaf.jdbc.UnknownDatabase;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScriptingGenericTest {
  /**
   * Wraps the category, model, elements and options in a single-model task, leaving its two other
   * arguments null, and returns what the generic service makes of it.
   */
  private static ScriptingResult run(ScriptingModel m, ScriptCategory category, List<BasicElement> elements, ScriptingOptions options) {
    return GenericScriptingService.INSTANCE.makeScript(new ScriptingSingleModelTask(category, m, elements, null, null, options));
  }

  /**
   * Builds dept and emp so that emp references dept. Because elements attach to their parent on
   * construction, emp's children end up in the order id, dept_id, Full Name, emp_pk, emp_dept_fk,
   * which the alter-table drop test indexes into.
   */
  private static ScriptingModel twoTables() {
    ScriptingModel m = new ScriptingModel(UnknownDatabase.RDBMS);
    ScriptingModel.Table dept = m.table("dept");
    m.column(dept, "id", "integer", true, null);
    m.key(dept, "dept_pk", true, "id");
    ScriptingModel.Table emp = m.table("emp");
    m.column(emp, "id", "integer", true, null);
    m.column(emp, "dept_id", "integer", false, null);
    // The space in this name makes the expected output quote it as "Full Name".
    m.column(emp, "Full Name", "varchar(100)", false, "'?'");
    m.key(emp, "emp_pk", true, "id");
    m.foreignKey(emp, "emp_dept_fk", dept, List.of("dept_id"), List.of("id"));
    return m;
  }

  @Test
  void createsReferencedTableFirstWithColumnsAndKeysInline() {
    ScriptingModel m = twoTables();
    // Passes emp before dept on purpose: the expected script still creates dept first, so the
    // service has to order tables by the foreign key rather than by input order.
    List<BasicElement> tables = List.of((BasicElement)m.schema.children.get(1), m.schema.children.get(0));
    ScriptingResult r = run(m, ScriptCategory.CREATE_DEFINITION, tables, DefaultScriptingOptions.INSTANCE);
    assertEquals("""
                   create table dept
                   (
                       id integer not null,
                       constraint dept_pk primary key (id)
                   );

                   create table emp
                   (
                       id integer not null,
                       dept_id integer,
                       "Full Name" varchar(100) default '?',
                       constraint emp_pk primary key (id),
                       constraint emp_dept_fk foreign key (dept_id) references dept (id)
                   );
                   """, r.getScript());
  }

  @Test
  void dropsReferencingTableBeforeTheTableItReferences() {
    ScriptingModel m = twoTables();
    // Here dept comes first in the input, yet emp, which references it, must be dropped first.
    List<BasicElement> tables = List.of((BasicElement)m.schema.children.get(0), m.schema.children.get(1));
    ScriptingResult r = run(m, ScriptCategory.DROP_COMPLETE, tables, DefaultScriptingOptions.INSTANCE);
    assertEquals(List.of("drop table emp", "drop table dept"), r.getStatements());
  }

  @Test
  void breaksACycleOfForeignKeysByDroppingOneKeyFirst() {
    ScriptingModel m = new ScriptingModel(UnknownDatabase.RDBMS);
    ScriptingModel.Table a = m.table("a");
    ScriptingModel.Table b = m.table("b");
    m.column(a, "b_id", "integer", false, null);
    m.column(b, "a_id", "integer", false, null);
    // a and b reference each other, so neither table can be dropped first. The expected result
    // drops b's foreign key, then both tables in input order.
    m.foreignKey(a, "a_b_fk", b, List.of("b_id"), List.of("id"));
    m.foreignKey(b, "b_a_fk", a, List.of("a_id"), List.of("id"));
    ScriptingResult r = run(m, ScriptCategory.DROP_COMPLETE, List.of(a, b), DefaultScriptingOptions.INSTANCE);
    assertEquals(List.of("alter table b drop constraint b_a_fk", "drop table a", "drop table b"), r.getStatements());
  }

  @Test
  void dropsAColumnAndAConstraintThroughAlterTable() {
    ScriptingModel m = twoTables();
    ScriptingModel.El emp = m.schema.children.get(1);
    // Index 2 is the Full Name column and index 4 the emp_dept_fk foreign key, by their creation
    // order in twoTables.
    ScriptingResult r = run(m, ScriptCategory.DROP_COMPLETE, List.of(emp.children.get(2), emp.children.get(4)), DefaultScriptingOptions.INSTANCE);
    assertEquals(List.of("alter table emp drop \"Full Name\"", "alter table emp drop constraint emp_dept_fk"), r.getStatements());
  }

  @Test
  void dropsASchemaWithTheOptionsAsked() {
    ScriptingModel m = twoTables();
    ScriptingOptions options = new ScriptingOptionValues(Map.of(ScriptingOptionStatic.INSTANCE.getIF_EXISTS(), true,
                                                                ScriptingOptionStatic.INSTANCE.getDROP_CASCADE(), true));
    // The schema is named public because a model for an unknown database gets a plain Schema of
    // that name.
    ScriptingResult r = run(m, ScriptCategory.DROP_COMPLETE, List.of(m.schema), options);
    assertEquals("drop schema if exists public cascade;\n", r.getScript());
  }

  @Test
  void renamesAColumnThenAltersItByItsNewName() {
    ScriptingFixtures.Made from = ScriptingFixtures.table(UnknownDatabase.RDBMS, "orders", "id", "name");
    ScriptingFixtures.Made to = ScriptingFixtures.table(UnknownDatabase.RDBMS, "orders", "id", "title");
    // The expected statements rename name to title first and only then set not null under the new
    // name, since the old name no longer exists after the rename.
    ScriptingFixtures.column(to.table(), 1, "text", true, "'none'");
    ScriptingResult r = GenericScriptingService.INSTANCE.makeScript(ScriptingFixtures.alter(from, to));
    assertEquals(List.of("alter table orders rename column name to title", "alter table orders alter column title set not null"),
                 r.getStatements());
  }
}
