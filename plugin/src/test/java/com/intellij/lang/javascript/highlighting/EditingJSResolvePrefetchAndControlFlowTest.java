/*
 * Tests two pieces on synthetic input. The resolve prefetch is taken from the registered highlight
 * visitors and run over a PsiFile built from reflective proxies: identifier leaves linked through
 * getNextSibling, each with a reference parent whose multiResolve counts its calls. The
 * control-flow base is driven through an inner subclass whose data path is the per-test temporary
 * folder. Each test therefore writes its .js source, and for the comparison test the expected
 * .txt, before building or checking the flow.
 */
package com.intellij.lang.javascript.highlighting;

import org.junit.jupiter.api.BeforeAll;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.daemon.impl.HighlightVisitor;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.controlflow.BaseJSControlFlowTest;
import com.intellij.lang.javascript.psi.JSControlFlowScope;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowBuilder;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSArrayModificationInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCallInstruction;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The resolve prefetch the descriptor registers as a highlight visitor (it resolves a file's references ahead of
 * highlighting), and the control-flow test base (a test data file's flow is compared with the expected file beside it).
 */
class EditingJSResolvePrefetchAndControlFlowTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  /**
   * Injected fresh for each test; the inner FlowTest reads it as its test data path.
   */
  @TempDir
  Path data;

  /** An element answering by method name; a function answer gets the call's arguments, defaults run, the rest answers null. */
  @SuppressWarnings("unchecked")
  private static <T> T element(Class<T> type, Map<String, Object> answers) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      String name = method.getName();
      // Object methods are answered by identity, so proxies work as map keys and print as their
      // type's simple name.
      if (method.getDeclaringClass() == Object.class) {
        return switch (name) {
          case "equals" -> proxy == args[0];
          case "hashCode" -> System.identityHashCode(proxy);
          default -> type.getSimpleName();
        };
      }
      Object answer = answers.get(name);
      // A function answer receives the raw argument array, which lets an answer count calls,
      // throw, or look up state at call time.
      if (answer instanceof Function<?, ?> f) return ((Function<Object[], Object>)f).apply(args);
      if (answer != null) return answer;
      // Default interface methods run their own code, which then calls back into the answered
      // methods.
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      Class<?> result = method.getReturnType();
      // Unanswered methods return false for boolean, 0 for other non-void primitives, and null
      // otherwise.
      return result == boolean.class ? false : result.isPrimitive() && result != void.class ? 0 : null;
    }));
  }

  /** The text range of the reference (and its identifier) at the given place in a test file. */
  private static TextRange at(int index) {
    // Each reference is 3 characters wide and places are 4 apart, so index 2 spans 8 to 11 and no
    // two ranges touch.
    return new TextRange(4 * index, 4 * index + 3);
  }

  /** The reference at {@code index} counting its resolves; {@code failure} (if any) is thrown by each resolve. */
  private static JSReferenceExpression reference(int index, AtomicInteger resolves, PsiElement parent, RuntimeException failure) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("isValid", true);
    answers.put("getTextRange", at(index));
    answers.put("getNode", TestElements.of(ASTNode.class, Map.of()));
    // Only given for the decorator case; without it getParent answers null.
    if (parent != null) answers.put("getParent", parent);
    // Counts every resolve before throwing, so a failing resolve still shows as one attempt.
    answers.put("multiResolve", (Function<Object[], Object>)args -> {
      resolves.incrementAndGet();
      if (failure != null) throw failure;
      return ResolveResult.EMPTY_ARRAY;
    });
    return element(JSReferenceExpression.class, answers);
  }

  /** A file of identifier leaves, each at its own offset and under the given reference. */
  private static PsiFile file(List<JSReferenceExpression> references) {
    List<PsiElement> leaves = new ArrayList<>();
    for (int i = 0; i < references.size(); i++) {
      int index = i;
      // Each leaf is an IDENTIFIER token whose parent is the matching reference and whose range
      // equals that reference's range. The next-sibling lambda reads the list when it is called,
      // so it sees leaves added later.
      leaves.add(element(PsiElement.class, Map.of(
        "getNode", TestElements.of(ASTNode.class, Map.of("getElementType", JSTokenTypes.IDENTIFIER)),
        "getParent", references.get(i),
        "getTextRange", at(i),
        "getNextSibling", (Function<Object[], Object>)args -> index + 1 < leaves.size() ? leaves.get(index + 1) : null)));
    }
    // A one-slot array lets the view provider's lambda return the file that is created after it.
    PsiFile[] file = new PsiFile[1];
    FileViewProvider viewProvider = element(FileViewProvider.class, Map.of("getAllFiles", (Function<Object[], Object>)args -> List.of(file[0])));
    // The file's range covers all places, 4 per reference, and its first child is the first leaf,
    // or null for an empty list.
    file[0] = element(PsiFile.class, Map.of(
      "getLanguage", JavaScriptSupportLoader.ECMA_SCRIPT_6,
      "getTextRange", new TextRange(0, 4 * references.size()),
      "getViewProvider", viewProvider,
      "isValid", true,
      "getFirstChild", (Function<Object[], Object>)args -> leaves.isEmpty() ? null : leaves.get(0)));
    return file[0];
  }

  /**
   * Finds the highlight visitor extension registered under JSResolvePrefetch's class name and
   * instantiates it; fails when none is registered.
   */
  private static HighlightVisitor prefetch() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return registry.getExtensions("com.intellij.highlightVisitor").stream()
      .filter(r -> JSResolvePrefetch.class.getName().equals(r.getClassName()))
      .map(r -> (HighlightVisitor)registry.getInstance(r)).findFirst().orElseThrow();
  }

  @Test
  void theRegisteredPrefetchResolvesEachReferenceOnceButNotDecorators() {
    AtomicInteger plain = new AtomicInteger();
    AtomicInteger other = new AtomicInteger();
    AtomicInteger decorator = new AtomicInteger();
    PsiFile file = file(List.of(reference(0, plain, null, null), reference(1, other, null, null),
                                reference(2, decorator, TestElements.of(ES6Decorator.class, Map.of()), null)));
    // The runnable passed in is empty, so the counters change only through the prefetch's own
    // resolves.
    assertTrue(prefetch().analyze(file, true, new HighlightInfoHolder(new AnnotationSession(file)), () -> {}));
    assertEquals(1, plain.get());
    assertEquals(1, other.get());
    assertEquals(0, decorator.get());
  }

  @Test
  void aReferenceNotReadyToResolveIsSkippedAndAPassKeepingOnlyWarningsGetsNoPrefetch() {
    AtomicInteger notReady = new AtomicInteger();
    AtomicInteger plain = new AtomicInteger();
    PsiFile file = file(List.of(reference(0, notReady, null, new IndexNotReadyException()), reference(1, plain, null, null)));
    assertTrue(prefetch().analyze(file, true, new HighlightInfoHolder(new AnnotationSession(file)), () -> {}));
    // The failing reference was tried exactly once and the next one was still resolved, so the
    // exception did not end the pass.
    assertEquals(1, notReady.get());
    assertEquals(1, plain.get());

    // Symbol-type infos would be filtered out of such a pass, so resolving ahead pays nothing.
    AnnotationSession warningsOnly = new AnnotationSession(file) {
      @Override
      public HighlightSeverity getMinimumSeverity() {
        return HighlightSeverity.WARNING;
      }
    };
    assertTrue(prefetch().analyze(file, true, new HighlightInfoHolder(warningsOnly), () -> {}));
    // Still 1: the warnings-only pass resolved nothing more.
    assertEquals(1, plain.get());
  }

  /** A control-flow test over the temporary data folder, as a test class of the program would extend the base. */
  private final class FlowTest extends BaseJSControlFlowTest {
    @Override
    protected @NotNull JSControlFlowBuilder createJSControlFlowBuilder() {
      return new JSControlFlowBuilder();
    }

    @Override
    protected @NotNull String getTestDataPath() {
      return data.toString() + "/";
    }

    /**
     * Named so that doCFTest uses the Assignment.js and Assignment.txt files that the last test
     * writes.
     */
    void testAssignment() {
      doCFTest();
    }

    Instruction[] flowOf(String fileName) {
      // Loads the file through the fixture, builds its flow with the builder above, and returns
      // the instructions.
      return buildControlFlowAndGetBuilder((JSControlFlowScope)myFixture.configureByFile(fileName)).getControlFlow().getInstructions();
    }
  }

  @Test
  void aPlainPushIsACallAndAnArrayPushKeepsItsMethodReference() throws IOException {
    Files.writeString(data.resolve("Push.js"), "push(1);\na.push(2);\n");
    List<Instruction> flow = List.of(new FlowTest().flowOf("Push.js"));
    // There is exactly one call instruction in the flow, the one for the bare push(1).
    assertEquals(1, flow.stream().filter(JSCallInstruction.class::isInstance).count());
    List<String> pushes = flow.stream().filter(JSArrayModificationInstruction.class::isInstance)
      .map(i -> ((JSArrayModificationInstruction)i).getExpression().getText()).toList();
    // Only a.push yields an array modification, and its expression text is the method reference
    // without arguments.
    assertEquals(List.of("a.push"), pushes);
  }

  @Test
  void theFlowOfATestsDataFileIsComparedWithItsExpectedFile() throws IOException {
    Files.writeString(data.resolve("Assignment.js"), "var a = 1;\n");
    // The completed flow gains the end instruction, so it is written after the raw one.
    Files.writeString(data.resolve("Assignment.txt"), "0(1)\n1(2) element: JSVarStatementImpl(JS:VAR_STATEMENT)\n2() element: JSVariableImpl(JS:VARIABLE)\n\n\n\n" +
                                                      "[Without transparent elements]\n0(1)\n1(2) element: JSVarStatementImpl(JS:VAR_STATEMENT)\n" +
                                                      "2(3) element: JSVariableImpl(JS:VARIABLE)\n3()\n");
    // Passes because the written expectation matches.
    new FlowTest().testAssignment();

    Files.writeString(data.resolve("Assignment.txt"), "0()\n");
    // A mismatching expected file makes the comparison fail with an AssertionError.
    assertThrows(AssertionError.class, new FlowTest()::testAssignment);
  }
}
