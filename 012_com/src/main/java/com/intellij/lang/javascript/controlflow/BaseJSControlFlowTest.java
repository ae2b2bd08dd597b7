/*
 * Builds the JavaScript control flow graph for a test file and compares its printed instructions
 * with an expected text file. Each doCFTest overload fills in a default and delegates down to
 * doForScope, which asks the subclass-supplied builder for the graph and passes it to check. check
 * prints the raw flow and, when its length differs, the completed flow too.
 */
package com.intellij.lang.javascript.controlflow;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.lang.javascript.psi.JSControlFlowScope;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.UsefulTestCase;
import com.intellij.testFramework.fixtures.BasePlatformTestCase;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;

public abstract class BaseJSControlFlowTest extends BasePlatformTestCase {
  /**
   * Uses the ".js" extension, so the test input is the file named after the test plus ".js".
   */
  protected void doCFTest() {
    doCFTest(".js");
  }

  protected void doCFTest(String ext) {
    // the whole file is the control flow scope
    doCFTest(ext, el -> (JSControlFlowScope)el);
  }

  /**
   * The function picks which scope inside the loaded file is analysed; the one-argument overload
   * passes a cast of the whole file.
   */
  protected void doCFTest(String ext, Function<? super PsiFile, ? extends JSControlFlowScope> getElement) {
    String testName = getTestName(false);
    // Loads the input from the test data directory into the editor fixture; the same test name
    // later selects the expected ".txt" file.
    PsiFile psiFile = myFixture.configureByFile(testName + ext);
    final JSControlFlowScope scope = getElement.fun(psiFile);

    doForScope(testName, scope);
  }

  /**
   * True when the JVM runs this class without assertions enabled; assertOrder then skips its
   * offset-order check.
   */
  private static final boolean assertionsOff = !BaseJSControlFlowTest.class.desiredAssertionStatus();

  private void doForScope(String testName, JSControlFlowScope scope) {
    @NotNull final ControlFlowBuilder builder = buildControlFlowAndGetBuilder(scope);
    String fullPath = getTestDataPath() + testName + ".txt";

    check(fullPath, builder);
  }

  /**
   * Each call gets a fresh builder from the subclass, so builds do not share builder state.
   */
  @NotNull
  protected final ControlFlowBuilder buildControlFlowAndGetBuilder(@NotNull final JSControlFlowScope scope) {
    JSControlFlowBuilder jsControlFlowBuilder = createJSControlFlowBuilder();

    @NotNull final ControlFlowBuilder builder = jsControlFlowBuilder.buildControlFlowAndGetBuilder(scope);
    return builder;
  }

  @NotNull
  protected abstract JSControlFlowBuilder createJSControlFlowBuilder();

  private static void check(final String fullPath, @NotNull final ControlFlowBuilder builder) {
    // The raw flow is read before completeControlFlow is called, so its printout reflects the
    // builder's state before completion.
    Instruction[] rawInstructions = builder.getControlFlow().getInstructions();
    final String rawCFG = StringUtil.join(rawInstructions, new Function<Instruction, String>() {
      @Override
      public String fun(Instruction instruction) {
        return instruction.toString();
      }
    }, "\n");


    final Instruction[] realInstructions = builder.completeControlFlow().getInstructions();

    // The completed instructions must all be distinct by equals and hashCode: if any two match,
    // the set is smaller than the array and the size assertion fails.
    assertSize(realInstructions.length, ContainerUtil.newHashSet(realInstructions));
    // the completed flow is appended only if it differs in size from the raw one
    String result = realInstructions.length == rawInstructions.length ? rawCFG : rawCFG +
                                                                                 "\n\n" +
                                                                                 "\n\n" +
                                                                                 "[Without transparent elements]" + "\n" +
                                                                                 StringUtil.join(realInstructions, new Function<Instruction, String>() {
               @Override
               public String fun(Instruction instruction) {
                 return instruction.toString();
               }
             }, "\n");
    UsefulTestCase.assertSameLinesWithFile(fullPath, result, true);
  }

  /**
   * Requires each instruction's num to equal its index and elements to appear in nondecreasing
   * start offset, e.g. offsets 10 then 5 throw. Instructions without an element are skipped and do
   * not become prev.
   */
  private static void assertOrder(final Instruction[] realInstructions) {
    Instruction prev = null;
    for (int i = 0; i < realInstructions.length; i++) {
      Instruction instruction = realInstructions[i];
      assertEquals(instruction.num(), i);
      final PsiElement element = instruction.getElement();
      if (element != null) {
        if (prev != null && !assertionsOff && element.getNode().getStartOffset() < prev.getElement().getNode().getStartOffset()) {
          throw new AssertionError("curr: " + instruction + ",\n prev: " + prev);
        }
        prev = instruction;
      }
    }
  }
}
