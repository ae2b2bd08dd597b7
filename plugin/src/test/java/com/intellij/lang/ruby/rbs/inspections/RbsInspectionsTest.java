/*
 * Tests the RBS dynamic-type inspection, obtained through the plugin descriptor's localInspection
 * registrations, on proxy-built PSI. A simple type carries its keyword and a parent, and its
 * accept calls visitSimpleType so the inspection's visitor sees it. check collects what the
 * visitor reports into a fresh ProblemsHolder. The keywords self, self?, instance and class inside
 * a constant under class Foo each yield one problem; untyped, or a type whose parent is the class
 * itself, yields none.
 */
package com.intellij.lang.ruby.rbs.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ruby.rbs.RbsRubyTestFakes;
import com.intellij.lang.ruby.rbs.psi.RbsConstantDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsPsiVisitor;
import com.intellij.lang.ruby.rbs.psi.RbsSimpleType;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/** The RBS inspections as the descriptor registers them. */
class RbsInspectionsTest {
  private static LocalInspectionTool inspection(String shortName) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Takes the first localInspection registration whose shortName attribute matches and lets the
    // registry instantiate it; orElseThrow fails the test if none is registered.
    return (LocalInspectionTool)registry.getInstance(registry.getExtensions("com.intellij.localInspection").stream()
      .filter(r -> shortName.equals(r.attributes.get("shortName"))).findFirst().orElseThrow());
  }

  /**
   * Class container whose getFqn answers Foo; it is the constant's parent, and in the last test
   * the type's direct parent.
   */
  private static final RbsContainerDeclarationElement CLASS_FOO =
    RbsRubyTestFakes.fake(RbsContainerDeclarationElement.class, Map.of("getFqn", Fqn.of("Foo")));

  /** A simple type written with the keyword, whose parent is the given element. */
  private static RbsSimpleType simpleType(String keyword, PsiElement parent) {
    // The keyword element supplies only its text.
    PsiElement keywordElement = new PsiElement() {
      @Override
      public String getText() {
        return keyword;
      }
    };
    return RbsRubyTestFakes.fake(RbsSimpleType.class, Map.of(
      "getKeyword", keywordElement,
      "getParent", parent,
      "accept", (RbsRubyTestFakes.Answer)(self, args) -> {
        ((RbsPsiVisitor)args[0]).visitSimpleType((RbsSimpleType)self);
        return null;
      }));
  }

  private static List<ProblemDescriptor> check(PsiElement element) {
    // Holder on the default project with no file, in on-the-fly mode.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, true);
    // A fresh visitor and holder for each check, so problems from one keyword never show up in
    // another's result.
    PsiElementVisitor visitor = inspection("RbsDynamicTypeUsedInStaticContext").buildVisitor(holder, true);
    element.accept(visitor);
    return holder.getResults();
  }

  @Test
  void dynamicTypesInAConstantAreReported() {
    RbsConstantDeclarationElement constant =
      RbsRubyTestFakes.fake(RbsConstantDeclarationElement.class, Map.of("getParent", CLASS_FOO));

    for (String keyword : List.of("self", "self?", "instance", "class")) {
      RbsSimpleType type = simpleType(keyword, constant);
      List<ProblemDescriptor> problems = check(type);
      // The keyword is the assertion message, so a failure names the keyword that broke.
      assertEquals(1, problems.size(), keyword);
      assertSame(type, problems.get(0).getPsiElement());
      // The description is compared as the raw message key.
      assertEquals("rbs.inspection.dynamic.type.used.in.static.context.description", problems.get(0).getDescriptionTemplate());
    }

    // other keywords are not dynamic
    assertEquals(List.of(), check(simpleType("untyped", constant)));
  }

  @Test
  void outsideAConstantOrGlobalTheyAreFine() {
    // e.g. a method's return type inside class Foo
    assertEquals(List.of(), check(simpleType("self", CLASS_FOO)));
  }
}
