/*
 * Checks that the registered unused-variable inspection is a SqlInspectionBase and that checkFile
 * returns null for a file whose language is Language.ANY.
 */
package com.intellij.sql.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.Language;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SqlUnusedVariableInspectionTest {
  @Test
  void registeredInspectionLeavesFilesOfOtherLanguagesAlone() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // orElseThrow fails the test when the descriptor holds no registration for the inspection
    // class.
    PluginDescriptorRegistry.Registration registration = registry.getRegistrations().stream()
      .filter(r -> SqlUnusedVariableInspection.class.getName().equals(r.getClassName()))
      .findFirst().orElseThrow();
    LocalInspectionTool tool = (LocalInspectionTool)registry.getInstance(registration);
    assertInstanceOf(SqlInspectionBase.class, tool);

    // Only files in a SQL dialect are checked; anything else gives no answer at all.
    PsiFile plain = new PsiFile() {
      @Override
      public @NotNull Language getLanguage() {
        return Language.ANY;
      }
    };
    // null here is distinct from an empty array, which would mean the file was checked and nothing
    // was found.
    assertNull(tool.checkFile(plain, InspectionManager.getInstance(null), true));
  }
}
