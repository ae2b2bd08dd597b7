/*
 * Tests find the JavaScript definitions-search executor among the registered extensions and run it
 * on fake elements built by TestElements from maps of method answers. The search helper is the
 * shared path: it looks the executor up, runs it, and collects every reported definition into the
 * caller's list. Each test checks both the boolean the executor returns and that nothing was
 * reported.
 */
package com.intellij.lang.javascript.search;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.QueryExecutor;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The definitions search of JavaScript elements, as the descriptor registers it. */
class EditingJSDefinitionsSearchExecutorTest {
  @SuppressWarnings("unchecked")
  private static boolean search(PsiElement element, List<Object> found) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Takes the first instance registered under the definitions-search extension point whose
    // simple class name matches, and fails the test through orElseThrow if there is none. The raw
    // instance is cast to the executor type, which is why the method suppresses unchecked
    // warnings.
    QueryExecutor<PsiElement, PsiElement> executor = (QueryExecutor<PsiElement, PsiElement>)registry.getExtensions("com.intellij.definitionsSearch").stream()
      .map(registry::getInstance).filter(instance -> instance.getClass().getSimpleName().equals("JSDefinitionsSearchExecutor")).findFirst().orElseThrow();
    // The returned boolean is the executor's verdict on whether the search should continue, and
    // found::add receives each definition it reports.
    return executor.execute(element, found::add);
  }

  @Test
  void elementsOfOtherLanguagesAreLeftToOtherSearchers() {
    // An anonymous Language with its own id, so the element is not JavaScript.
    Language other = new Language("q5-other") { };
    List<Object> found = new ArrayList<>();
    assertTrue(search(TestElements.of(JSFunction.class, Map.of("getLanguage", other, "getName", "f")), found));
    assertTrue(found.isEmpty());
  }

  @Test
  void aMethodWithoutOverridesInTheProjectHasNoDefinitionsAndTheSearchGoesOn() {
    Project project = TestElements.of(Project.class, Map.of());
    // The class and the method share one project, and the class is the method's parent.
    JSClass clazz = TestElements.of(JSClass.class, Map.of("getName", "A", "getProject", project, "getLanguage", JavascriptLanguage.INSTANCE));
    JSFunction method = TestElements.of(JSFunction.class, Map.of("getName", "m", "getParent", clazz, "getProject", project,
                                                                  "getLanguage", JavascriptLanguage.INSTANCE,
                                                                  "getKind", JSFunction.FunctionKind.SIMPLE));
    List<Object> found = new ArrayList<>();
    assertTrue(search(method, found));
    assertTrue(found.isEmpty());
  }
}
