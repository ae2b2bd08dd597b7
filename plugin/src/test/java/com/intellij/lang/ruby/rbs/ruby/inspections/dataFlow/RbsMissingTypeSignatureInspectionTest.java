/*
 * Finds the local inspection registered for Ruby under the short name RbsMissingTypeSignature and
 * builds its visitor for an empty file in the default project, which has no RBS files. It expects
 * the platform's shared empty visitor, so such a project gets no checking at all.
 */
package com.intellij.lang.ruby.rbs.ruby.inspections.dataFlow;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

class RbsMissingTypeSignatureInspectionTest {
  @Test
  void aProjectWithoutRbsFilesIsNotChecked() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // The registration must match both the short name and the language "ruby", otherwise
    // orElseThrow fails the test.
    LocalInspectionTool inspection = (LocalInspectionTool)registry.getInstance(registry.getExtensions("com.intellij.localInspection").stream()
      .filter(r -> "RbsMissingTypeSignature".equals(r.attributes.get("shortName")) && "ruby".equals(r.attributes.get("language")))
      .findFirst().orElseThrow());
    // The true passed to the holder and the true passed to buildVisitor both mark the on-the-fly
    // mode.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()),
                                               new PsiFile() { }, true);
    // the stand-in project holds no .rbs file
    assertSame(PsiElementVisitor.EMPTY_VISITOR, inspection.buildVisitor(holder, true));
  }
}
