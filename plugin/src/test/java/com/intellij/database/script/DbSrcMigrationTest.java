/*
 * Checks two source-migration helpers. One formats a composite script into persistent markup for
 * the PostgreSQL dialect and keeps each fragment's error. The other refuses to migrate when no
 * element or model content is given.
 */
package com.intellij.database.script;

import com.intellij.database.Dbms;
import com.intellij.database.dataSource.srcStorage.PersistentMarkup;
import com.intellij.database.util.DbSqlUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DbSrcMigrationTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  @Test
  void formattedScriptKeepsEachFragmentWithItsKindAndError() {
    // The script is a lambda over its fragment list; the second fragment carries an error message.
    CompositeText script = () -> List.of(
      new CompositeText.Fragment("create table t\r\n(\r\n  x int\r\n)", CompositeText.Kind.CODE, null),
      new CompositeText.Fragment(";\r", CompositeText.Kind.CODE, "unknown column type"));

    PersistentMarkup markup = DbSrcMigration.formatCompositeText(project, DbSqlUtil.getSqlDialect(Dbms.POSTGRES), script);

    // Line endings are normalised, with CRLF and a lone CR both becoming LF, and the text is the
    // fragments joined end to end.
    assertEquals("create table t\n(\n  x int\n);\n", markup.getText().toString());
    List<CompositeText.Fragment> fragments = markup.getFragments();
    // The fragments stay separate and in order, each keeping its own error, so the error stays on
    // the semicolon fragment.
    assertEquals(2, fragments.size());
    assertEquals("create table t\n(\n  x int\n)", fragments.get(0).getText().toString());
    assertNull(fragments.get(0).getError());
    assertEquals(";\n", fragments.get(1).getText().toString());
    assertEquals("unknown column type", fragments.get(1).getError());
  }

  @Test
  void elementOutsideAnyModelCannotBeMigrated() {
    assertFalse(DbSrcMigration.isSupported((com.intellij.database.model.basic.BasicElement)null));
    // A fresh in-memory POSTGRES model with an empty element list and a null last argument gives
    // null.
    assertNull(DbSrcMigration.migrate(project, new com.intellij.database.model.ModelFactory(new com.intellij.database.model.MemoryTextStorage())
      .createModel(Dbms.POSTGRES), List.of(), null));
  }
}
