/*
 * Checks that the registered Closure Compiler syntax inspection reports the parameters that follow
 * a rest parameter in ECMAScript 6 code and reports nothing in TypeScript. The reported helper
 * finds the inspection among the local inspection extensions. It builds a file of the chosen
 * language and a parameter list inside it, runs the inspection's visitor once over that list, and
 * returns the elements of the problems in the order they were reported. Each test compares those
 * element lists with the exact parameter objects it created.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class EditingClosureCompilerSyntaxTest {
  /**
   * Builds a parameter whose isRest answer is the given flag, so each test can mix rest and plain
   * parameters in any order.
   */
  private static JSParameter param(boolean rest) {
    return TestElements.of(JSParameter.class, Map.of("isRest", rest));
  }

  /** Runs the descriptor's Closure Compiler syntax inspection over a parameter list in a file of the language. */
  private static List<PsiElement> reported(Language language, JSParameter... parameters) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Takes the first local inspection extension that is a JSClosureCompilerSyntaxInspection;
    // orElseThrow fails the test at once if the descriptor registers none.
    JSClosureCompilerSyntaxInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(JSClosureCompilerSyntaxInspection.class::isInstance)
      .map(JSClosureCompilerSyntaxInspection.class::cast).findFirst().orElseThrow();
    // The file only answers getLanguage, which is the dialect the inspection is asked to judge;
    // the list hangs in this file through getContainingFile.
    PsiFile file = TestElements.of(PsiFile.class, Map.of("getLanguage", language));
    JSParameterList list = TestElements.of(JSParameterList.class, Map.of("getContainingFile", file, "getParameters", parameters));
    // The holder is created with onTheFly true, matching the flag given to buildVisitor below.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), file, true);
    ((JSElementVisitor)inspection.buildVisitor(holder, true)).visitJSParameterList(list);
    // Keeps the report order, so the assertions check both which parameters are reported and their
    // order.
    return holder.getResults().stream().map(ProblemDescriptor::getPsiElement).toList();
  }

  @Test
  void reportsEveryParameterAfterTheFirstRestParameterInPlainJavaScript() {
    // Trace of the first case: a is before any rest parameter, rest is the first rest parameter,
    // and b, rest2 and c come after it, yet only b and c are expected.
    JSParameter a = param(false), rest = param(true), b = param(false), rest2 = param(true), c = param(false);
    // the rest parameter itself is not reported, a later rest parameter is not either
    assertEquals(List.of(b, c), reported(JavaScriptSupportLoader.ECMA_SCRIPT_6, a, rest, b, rest2, c));
    // With the rest parameter last nothing follows it, so an empty list is expected.
    assertEquals(List.of(), reported(JavaScriptSupportLoader.ECMA_SCRIPT_6, a, b, rest));
  }

  @Test
  void leavesOtherDialectsAlone() {
    // The same shape that ECMAScript 6 would report, a rest parameter followed by a plain one,
    // yields no problem in TypeScript.
    assertEquals(List.of(), reported(JavaScriptSupportLoader.TYPESCRIPT, param(true), param(false)));
  }
}
