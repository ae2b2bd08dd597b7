/*
 * Checks the scripting factory obtained as an application service. It covers which scripting
 * service instance the factory returns for a model's RDBMS and that the chosen service can script
 * a drop. It also covers how the factory answers whether a script category applies to an object
 * kind, given a list of enclosing kinds. The table for the drop comes from the shared scripting
 * fixtures.
 */
package com.intellij.database.scripting;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.derby.Derby;
import com.intellij.database.scripting.derby.DerbyScriptingService;
import com.intellij.database.scripting.exasol.ExasolScriptingService;
import com.intellij.database.scripting.generic.GenericScriptingService;
import com.intellij.database.scripting.mssql.MsScriptingService;
import com.intellij.database.scripting.oracle.OraScriptingService;
import com.intellij.database.scripting.sybase.SybaseScriptingService;
import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.dekaf.*;
import org.jetbrains.dekaf.jdbc.UnknownDatabase;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ScriptingFactoryTest {
  // the application service the descriptor registers
  private final ScriptingFactory factory = ApplicationManager.getApplication().getService(ScriptingFactory.class);

  @Test
  void picksTheServiceOfTheModelsRdbmsAndFallsBackToTheGenericOne() {
    // assertSame demands the exact singleton, not just an equal service of the right class.
    assertSame(OraScriptingService.INSTANCE, factory.createScriptingService(new ScriptingModel(Oracle.RDBMS)));
    assertSame(MsScriptingService.INSTANCE, factory.createScriptingService(new ScriptingModel(Mssql.RDBMS)));
    assertSame(SybaseScriptingService.INSTANCE, factory.createScriptingService(new ScriptingModel(Sybase.RDBMS)));
    assertSame(DerbyScriptingService.INSTANCE, factory.createScriptingService(new ScriptingModel(Derby.RDBMS)));
    assertSame(ExasolScriptingService.INSTANCE, factory.createScriptingService(new ScriptingModel(Exasol.RDBMS)));
    // An RDBMS without a service of its own gets the generic one.
    assertSame(GenericScriptingService.INSTANCE, factory.createScriptingService(new ScriptingModel(UnknownDatabase.RDBMS)));
  }

  @Test
  void scriptsADropThroughTheServiceItPicks() {
    // An Oracle table named orders with columns id and name, id being the primary key.
    ScriptingFixtures.Made made = ScriptingFixtures.table(Oracle.RDBMS, "orders", "id", "name");
    ScriptingResult r = factory.createScriptingService(made.model()).makeScript(
      new ScriptingSingleModelTask(ScriptCategory.DROP_COMPLETE, made.model(), List.of(made.table()), null, null, DefaultScriptingOptions.INSTANCE));
    // The Oracle drop statement ends with a slash on its own line.
    assertEquals("drop table orders\n/\n", r.getScript());
  }

  @Test
  void asksTheDialectWhetherAKindCanBeDroppedInItsContext() {
    assertTrue(factory.isSupported(ScriptCategory.DROP_COMPLETE, Oracle.RDBMS, ObjectKind.ROUTINE, List.of()));
    // The same routine kind cannot be dropped when the context holds a package.
    assertFalse(factory.isSupported(ScriptCategory.DROP_COMPLETE, Oracle.RDBMS, ObjectKind.ROUTINE, List.of(ObjectKind.PACKAGE)));
    assertFalse(factory.isSupported(ScriptCategory.DROP_COMPLETE, Mssql.RDBMS, ObjectKind.KEY, List.of(ObjectKind.TABLE_TYPE)));
    // The answer also depends on the category: creating a key definition inside an MSSQL table
    // type is allowed, while dropping it is not.
    assertTrue(factory.isSupported(ScriptCategory.CREATE_DEFINITION, Mssql.RDBMS, ObjectKind.KEY, List.of(ObjectKind.TABLE_TYPE)));
    // Refactoring is reported as unsupported for Oracle tables.
    assertFalse(factory.isRefactoringSupported(Oracle.RDBMS, ObjectKind.TABLE));
  }
}
