/*
 * Tests ImportManager: which implementation a DBMS and version get, how text values are typed for
 * new columns, the multi-row INSERT text, and the fast-mode queries that switch triggers and
 * indexes off and back on.
 */
package com.intellij.database.dbimport;

import com.intellij.database.Dbms;
import com.intellij.database.datagrid.AutoValueDescriptor;
import com.intellij.database.dialects.generic.GenericImportManager;
import com.intellij.database.dialects.mssql.Ms05ImportManager;
import com.intellij.database.schemaEditor.model.DeIndex;
import com.intellij.database.schemaEditor.model.DeTable;
import com.intellij.database.util.DdlBuilder;
import com.intellij.database.util.Version;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DbImportManagerTest {
  private static AutoValueDescriptor column(String name) {
    // An AutoValueDescriptor here is a lambda that gives only the column name.
    return () -> name;
  }

  @Test
  void managerIsChosenByDbmsAndVersionThroughTheExtensionPoint() {
    assertInstanceOf(Ms05ImportManager.class, ImportManager.of(Dbms.MSSQL, null));
    // Both no version and version 9.0 go to the 2005 manager.
    assertInstanceOf(Ms05ImportManager.class, ImportManager.of(Dbms.MSSQL, Version.of(9, 0)));
    // SQL Server 2008 (version 10) is not handled by the 2005 manager; the generic one, registered last, takes it.
    assertInstanceOf(GenericImportManager.class, ImportManager.of(Dbms.MSSQL, Version.of(10, 50)));
    assertInstanceOf(GenericImportManager.class, ImportManager.of(Dbms.ORACLE, null));
  }

  @Test
  void textValuesMergeToTheFirstSuitableType() {
    ImportManager ms = new Ms05ImportManager();
    // "42" types as INT and "4.2" as FLOAT, but "4,2" with a comma is not numeric and falls to
    // TEXT.
    assertEquals("INT", ms.getType("42").getName());
    assertEquals("FLOAT", ms.getType("4.2").getName());
    assertEquals("TEXT", ms.getType("4,2").getName());
    // A null value gets the string merger itself, the same instance.
    assertSame(ms.getStringMerger(), ms.getType(null));
    ImportManager generic = new GenericImportManager();
    // " -7 " still types as INTEGER, so surrounding blanks and a sign are accepted; "1e3" in
    // exponent form types as NUMBER.
    assertEquals("INTEGER", generic.getType(" -7 ").getName());
    assertEquals("NUMBER", generic.getType("1e3").getName());
    assertEquals("CLOB", generic.getStringMerger().getName());
    // The flags given to the constructors.
    assertTrue(ms.isSupportFastMode() && ms.shouldUseBatches() && !ms.shouldUseSavepoints() && ms.shouldUseTransactions());
    assertFalse(generic.isSupportFastMode() || generic.shouldUseBatches() || generic.shouldUseTransactions());
  }

  @Test
  void multiRowInsertStatement() {
    DeTable table = new DeTable("t");
    List<AutoValueDescriptor> columns = Arrays.asList(column("a"), column("b"));
    ImportInfo info = new ImportInfo(table, () -> null, columns);
    // With two rows each row gets one "(?, ?)" group, and the groups are joined by a comma without
    // a space.
    assertEquals("INSERT INTO t (a, b) VALUES (?, ?),(?, ?)", new GenericImportManager().getInsertStatement(info, 2));
    // Without columns a dialect that cannot insert DEFAULT VALUES refuses.
    assertThrows(IllegalArgumentException.class, () -> ImportManager.multiInsertStatement(
      new DdlBuilder(), table, Collections.emptyList(), Dbms.UNKNOWN, Collections.emptyList()));
  }

  @Test
  void fastModeDisablesTriggersAndAllButTheFirstIndex() {
    DeTable table = new DeTable("t");
    // The indices are in the order pk, ix1, ix2, and only the first is left alone in fast mode.
    table.indices.addAll(Arrays.asList(new DeIndex("pk"), new DeIndex("ix1"), new DeIndex("ix2")));
    ImportInfo info = new ImportInfo(table, () -> null, Collections.emptyList());
    Ms05ImportManager ms = new Ms05ImportManager();
    // Triggers are switched off first, then each remaining index is disabled in list order.
    assertEquals(Arrays.asList("ALTER TABLE t DISABLE TRIGGER ALL", "ALTER INDEX ix1 ON t DISABLE", "ALTER INDEX ix2 ON t DISABLE"),
                 ms.getFastModeOnQueries(info));
    // The off queries keep that order, enabling triggers and then rebuilding each disabled index.
    assertEquals(Arrays.asList("ALTER TABLE t ENABLE TRIGGER ALL", "ALTER INDEX ix1 ON t REBUILD", "ALTER INDEX ix2 ON t REBUILD"),
                 ms.getFastModeOffQueries(info));
    // The generic manager has no fast-mode queries at all.
    assertTrue(new GenericImportManager().getFastModeOnQueries(info).isEmpty());
  }
}
