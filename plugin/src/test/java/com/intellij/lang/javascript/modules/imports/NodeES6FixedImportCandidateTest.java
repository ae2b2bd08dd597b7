package com.intellij.lang.javascript.modules.imports;

import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The candidates taken from existing imports: a fixed module, and the name as a named specifier or as the default binding. */
class NodeES6FixedImportCandidateTest {
  private final PsiElement place = TestElements.of(PsiElement.class, Map.of());

  @Test
  void aSpecifierExportsTheNameFromTheFixedModule() {
    JSImportCandidate candidate = new ES6FixedImportCandidate("map", null, place, ES6ImportPsiUtil.ImportExportType.SPECIFIER, "lodash");
    JSImportDescriptor descriptor = candidate.getDescriptor();
    assertEquals("lodash", descriptor.getModuleName());
    assertEquals("map", descriptor.getExportedName());
    assertNull(descriptor.getImportedName());
    assertEquals("map", descriptor.getEffectiveName());
    assertEquals(1, candidate.getPriority());
  }

  @Test
  void aDefaultBindingBindsTheNameLocally() {
    JSImportCandidate candidate = new ES6FixedImportCandidate("React", null, place, ES6ImportPsiUtil.ImportExportType.DEFAULT, "react");
    JSImportDescriptor descriptor = candidate.getDescriptor();
    assertNull(descriptor.getExportedName());
    assertEquals("React", descriptor.getImportedName());
    assertEquals(ES6ImportPsiUtil.ImportExportType.DEFAULT, descriptor.getImportType());
    assertFalse(descriptor.getImportType().isSpecifier());
  }
}
