/*
 * Exercises the unused-global-declarations worker, reached as a service of the default project,
 * and the unused-global-symbols inspection, found among the registered local-inspection
 * extensions. The first test asks for a fragment window's future and gets its host's pending one;
 * dropping the host completes that future, and the next request gets a new one. The second drives
 * a DelegateFuture from unset to set. The third sends hand-built functions, a parameter and a
 * property through the inspection's visitor and compares the reported texts in order.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.*;

/** The unused-global-declarations store and inspection as the descriptor joins them. */
class EditingUnusedGlobalDeclarationsTest {
  /**
   * The worker lookup and every problems holder use this one default project.
   */
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  private static JSUnusedGlobalDeclarationsWorker worker() {
    // The service is registered under the cache type and cast to the worker, so a different
    // registered implementation fails here with a ClassCastException.
    return (JSUnusedGlobalDeclarationsWorker)PROJECT.getService(JSUnusedGlobalDeclarationsCache.class);
  }

  @Test
  void anInjectedFragmentSharesItsHostFilesEntryUntilTheFileIsDropped() {
    JSUnusedGlobalDeclarationsWorker worker = worker();
    VirtualFile host = new LightVirtualFile("a.js");
    // A local class so that getDelegate can return the captured host file.
    class Window extends LightVirtualFile implements VirtualFileWindow {
      Window() { super("fragment.js"); }
      @Override public VirtualFile getDelegate() { return host; }
    }
    // The first request for the host creates the pending future that later requests reuse.
    Future<?> first = worker.getUnusedDeclarationsFuture(host);
    // A fresh Window is passed, so the match has to go through getDelegate to the host and cannot
    // rest on the fragment's own identity.
    assertSame(first, worker.getUnusedDeclarationsFuture(new Window()));
    worker.fileIsNotInterestingAnyMore(host);
    // a dropped file's waiters are released rather than left waiting for a run
    assertTrue(first.isDone());
    // The host's entry is gone after the drop, so this request builds a new future.
    assertNotSame(first, worker.getUnusedDeclarationsFuture(host));
  }

  @Test
  void aPlaceholderTimesOutUntilItsFutureIsSetThenAnswersIt() throws Exception {
    // Created with no inner future, so for now it can only wait.
    JSUnusedGlobalDeclarationsWorker.DelegateFuture<String> future = new JSUnusedGlobalDeclarationsWorker.DelegateFuture<>();
    // Cancelling is refused while nothing is set.
    assertFalse(future.cancel(true));
    // With no future set, a bounded get ends with TimeoutException after about 150 ms rather than
    // returning null.
    assertThrows(TimeoutException.class, () -> future.get(150, TimeUnit.MILLISECONDS));
    // Once the inner future is set, isDone and both get forms answer from it.
    future.setFuture(CompletableFuture.completedFuture("done"));
    assertTrue(future.isDone());
    assertEquals("done", future.get(1, TimeUnit.SECONDS));
    assertEquals("done", future.get());
  }

  /**
   * Finds the first registered JSUnusedGlobalSymbolsInspection, sets its property flag, builds a
   * visitor on a fresh holder and returns the description templates in the order the elements were
   * visited.
   */
  private static List<String> problems(boolean reportProperties, com.intellij.psi.PsiElement... elements) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    JSUnusedGlobalSymbolsInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(JSUnusedGlobalSymbolsInspection.class::isInstance)
      .map(JSUnusedGlobalSymbolsInspection.class::cast).findFirst().orElseThrow();
    // Set on every call, so each run sees the flag it asks for whatever an earlier call left.
    inspection.myReportUnusedProperties = reportProperties;
    // No file is bound to the holder, and onTheFly is true.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(PROJECT), null, true);
    JSElementVisitor visitor = (JSElementVisitor)inspection.buildVisitor(holder, true);
    for (com.intellij.psi.PsiElement element : elements) {
      // Functions go to the declaration visit and parameters to the variable visit; anything else
      // is cast to JSProperty, so other element types throw ClassCastException.
      if (element instanceof JSFunction) visitor.visitJSFunctionDeclaration((JSFunction)element);
      else if (element instanceof JSParameter) visitor.visitJSVariable((JSParameter)element);
      else visitor.visitJSProperty((JSProperty)element);
    }
    return holder.getResults().stream().map(ProblemDescriptor::getDescriptionTemplate).toList();
  }

  /** A function with the answers and no name identifier (a function is a name identifier owner). */
  private static JSFunction function(Map<String, Object> answers) {
    // Copied into a HashMap because Map.of rejects null values and the name identifier must answer
    // null.
    Map<String, Object> all = new java.util.HashMap<>(answers);
    all.put("getNameIdentifier", null);
    return TestElements.of(JSFunction.class, all);
  }

  @Test
  void reportsUnreferencedGlobalsButNotNestedOnesParametersOrPropertiesWhenSwitchedOff() {
    // outer has no parent, nested has outer as its parent.
    JSFunction outer = function(Map.of("getName", "outer"));
    JSFunction nested = function(Map.of("getName", "nested", "getParent", outer));
    JSParameter parameter = TestElements.of(JSParameter.class, Map.of("getName", "p"));
    JSObjectLiteralExpression literal = TestElements.of(JSObjectLiteralExpression.class, Map.of());
    JSProperty property = TestElements.of(JSProperty.class, Map.of("getName", "key", "getParent", literal));
    // With properties on, outer and key are reported, while nested and p are not; with them off,
    // only outer remains.
    assertEquals(List.of("Unused global symbol outer", "Unused global symbol key"), problems(true, outer, nested, parameter, property));
    assertEquals(List.of("Unused global symbol outer"), problems(false, outer, property));
  }
}
