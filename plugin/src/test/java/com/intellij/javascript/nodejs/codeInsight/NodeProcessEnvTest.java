/*
 * Checks how NodeFrameworkIndexingHandler treats a type met while evaluating process.env. ref
 * builds test elements that answer getReferenceName and getQualifier. addType finds the handler
 * among the registered indexing handlers and calls processTypeBeforeAdd inside
 * JSEvaluateContext.processExpression, so the context is evaluating that expression at the time of
 * the call. It returns whether the original type is kept and collects any types the handler passes
 * on to the processor.
 */
package com.intellij.javascript.nodejs.codeInsight;

import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluatorComplexityTracker;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NodeProcessEnvTest {
  private static JSReferenceExpression ref(JSReferenceExpression qualifier, String name) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getReferenceName", name);
    answers.put("getQualifier", qualifier);
    // The qualifier is itself a built reference or null, so nesting calls builds chains such as
    // process.env.
    return TestElements.of(JSReferenceExpression.class, answers);
  }

  /** Runs the registered handler on a type met while the expression is evaluated; the types it hands on are kept. */
  private static boolean addType(JSReferenceExpression expression, List<JSType> handedOn) {
    FrameworkIndexingHandler handler = FrameworkIndexingHandler.getIndexingHandlers().stream()
      .filter(NodeFrameworkIndexingHandler.class::isInstance).findFirst().orElseThrow();
    // The incoming type's own content does not matter here; only its empty source is given.
    JSType type = TestElements.of(JSType.class, Map.of("getSource", JSTypeSource.EMPTY));
    JSTypeProcessor processor = new JSTypeProcessor() {
      // Only process records types; the other callbacks are not needed for these cases.
      @Override public void process(JSType t, JSEvaluateContext context, PsiElement source) { handedOn.add(t); }
      @Override public void processResolvedElement(PsiElement element, JSEvaluationResultContext context) { }
      @Override public void setUnknownElement(PsiElement element) { }
    };
    JSEvaluateContext context = new JSEvaluateContext(null);
    // A one-element array carries the handler's answer out of the lambda.
    boolean[] kept = new boolean[1];
    // The expression is passed as the only element being evaluated, so the handler sees it as the
    // current expression when it is called.
    context.processExpression(expression, new JSEvaluatorComplexityTracker(), List.of(expression),
                              e -> kept[0] = handler.processTypeBeforeAdd(type, context, processor));
    return kept[0];
  }

  @Test
  void processEnvIsReplacedByARecordOfTheEnvironmentThatTypesAnyOtherKeyAsString() {
    List<JSType> handedOn = new ArrayList<>();
    // false means the original type is dropped and a replacement is handed to the processor
    // instead.
    assertFalse(addType(ref(ref(null, "process"), "env"), handedOn));
    JSRecordType record = assertInstanceOf(JSRecordType.class, handedOn.get(0));
    // no environment is known here, so only the string-to-string index signature is left
    JSRecordType.IndexSignature index = assertInstanceOf(JSRecordType.IndexSignature.class, record.getTypeMembers().get(0));
    assertInstanceOf(JSStringType.class, index.getMemberParameterType());
    assertInstanceOf(JSStringType.class, index.getMemberType());
  }

  @Test
  void anotherReferenceKeepsItsType() {
    List<JSType> handedOn = new ArrayList<>();
    assertTrue(addType(ref(ref(null, "global"), "env"), handedOn));
    // Only an unqualified process matches, so global.env and x.process.env keep their type and
    // nothing is handed on.
    assertTrue(addType(ref(ref(ref(null, "x"), "process"), "env"), handedOn));
    assertTrue(handedOn.isEmpty());
  }
}
