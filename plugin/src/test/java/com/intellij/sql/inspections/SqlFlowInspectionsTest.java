/*
 * Checks that two inspections, looked up in the plugin descriptor registry by class name and
 * instantiated by the registry, each create the annotation visitor of their own kind for a MySQL
 * dialect.
 */
package com.intellij.sql.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.database.Dbms;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.sql.dialects.SqlLanguageDialectEx;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class SqlFlowInspectionsTest {
  /**
   * Takes the first registration whose class name is the inspection's and lets the registry build
   * the instance; orElseThrow fails the test when no registration matches.
   */
  private static SqlInspectionBase registered(Class<?> inspectionClass) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return (SqlInspectionBase)registry.getInstance(registry.getRegistrations().stream()
                                                     .filter(r -> inspectionClass.getName().equals(r.getClassName()))
                                                     .findFirst().orElseThrow());
  }

  @Test
  void registeredInspectionsWalkFilesWithTheirAnnotationVisitors() {
    // a dialect of the DBMS whose dialect registration the descriptor holds
    SqlLanguageDialectEx dialect = new SqlLanguageDialectEx("SQL-017-flow-test") {
      @Override
      public @NotNull Dbms getDbms() {
        return Dbms.MYSQL;
      }

      @Override
      public BuiltinFunctions getSupportedFunctions() {
        return null;
      }
    };
    InspectionManager manager = InspectionManager.getInstance(null);
    // Both calls get the same dialect, manager, list and flag, so only the inspection decides the
    // visitor's class.
    assertInstanceOf(SqlUnreachableCodeInspectionAnnotationVisitor.class,
                     registered(SqlUnreachableCodeInspection.class).createAnnotationVisitor(dialect, manager, new ArrayList<>(), true));
    assertInstanceOf(SqlUnusedSubqueryItemInspectionAnnotationVisitor.class,
                     registered(SqlUnusedSubqueryItemInspection.class).createAnnotationVisitor(dialect, manager, new ArrayList<>(), true));
  }
}
