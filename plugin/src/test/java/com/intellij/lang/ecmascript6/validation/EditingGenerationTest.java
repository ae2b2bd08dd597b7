/*
 * Runs ES6AnnotatingVisitor and JavaScriptAnnotatingVisitor against a hand-written
 * AnnotationHolder. The holder records what the visitors ask for: info annotations whose text
 * attributes are set go into myKeywords, and error messages go into myErrors. Elements come from
 * TestElements.of, built from maps of method names to answers. JUnit creates a new instance for
 * each test, so both lists start empty.
 */
package com.intellij.lang.ecmascript6.validation;

import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.validation.JavaScriptAnnotatingVisitor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The ECMAScript 6 annotating visitor, made for an element and a holder: it colours the await, of and async keywords
 * as keywords, and (unlike a dialect that asks it, as TypeScript does) reports no parameter without a default value
 * after one with a default value.
 */
class EditingGenerationTest {
  /**
   * Holds pairs in order: a node, then the key it was coloured with, for each coloured element.
   */
  private final List<Object> myKeywords = new ArrayList<>();
  private final List<String> myErrors = new ArrayList<>();
  private final AnnotationHolder myHolder = new AnnotationHolder() {
    @Override
    public AnnotationSession getCurrentAnnotationSession() {
      // The session is made over a file that answers no methods.
      return new AnnotationSession(TestElements.of(PsiFile.class, Map.of()));
    }

    @Override
    public Annotation createInfoAnnotation(ASTNode node, String message) {
      // Only the setTextAttributes call is recorded; the message is not kept.
      return new Annotation() {
        @Override
        public void setTextAttributes(TextAttributesKey key) {
          myKeywords.add(node);
          myKeywords.add(key);
        }
      };
    }

    @Override
    public Annotation createErrorAnnotation(PsiElement element, String message) {
      // Only the message is kept, so a test can count errors and show their text.
      myErrors.add(message);
      return new Annotation();
    }
  };

  /** A prefix expression whose node holds the given child for every token type asked (null: no such child). */
  private static JSPrefixExpression prefix(ASTNode child) {
    Map<String, Object> nodeAnswers = new HashMap<>();
    // Every findChildByType call answers this child, whatever token type it is asked for; with
    // null, the expression seems to have no such child.
    nodeAnswers.put("findChildByType", child);
    ASTNode node = TestElements.of(ASTNode.class, nodeAnswers);
    return TestElements.of(JSPrefixExpression.class, Map.of("getNode", node));
  }

  private static JSParameter parameter(boolean withDefault, boolean rest) {
    Map<String, Object> answers = new HashMap<>();
    // An initializer that answers nothing marks a default value, and null marks a parameter
    // without one.
    answers.put("getInitializer", withDefault ? TestElements.of(JSExpression.class, Map.of()) : null);
    answers.put("isRest", rest);
    return TestElements.of(JSParameter.class, answers);
  }

  @Test
  void theAwaitKeywordIsColouredAsAKeyword() {
    // A node whose element type is the await keyword.
    ASTNode await = TestElements.of(ASTNode.class, Map.of("getElementType", JSTokenTypes.AWAIT_KEYWORD));
    JSPrefixExpression expression = prefix(await);
    new ES6AnnotatingVisitor(expression, myHolder).visitJSPrefixExpression(expression);
    // Exactly one pair is expected: the await node, coloured with the JavaScript keyword key.
    assertEquals(List.of(await, JSHighlighter.JS_KEYWORD), myKeywords);
  }

  @Test
  void aPrefixExpressionWithoutAwaitIsLeftUncoloured() {
    // highlightAwait is called directly with an expression that has no await child, so nothing
    // should be coloured.
    ES6AnnotatingVisitor.highlightAwait(prefix(null), myHolder);
    assertEquals(List.of(), myKeywords);
  }

  @Test
  void ecmaScript6AsksNoDefaultValueAfterADefaultedParameter() {
    // A defaulted parameter followed by one without a default.
    JSParameterList list = TestElements.of(JSParameterList.class,
                                           Map.of("getParameters", new JSParameter[]{parameter(true, false), parameter(false, false)}));
    new ES6AnnotatingVisitor(list, myHolder).visitJSParameterList(list);
    // For ECMAScript 6, the parameter without a default raises no error.
    assertEquals(List.of(), myErrors);
  }

  @Test
  void aDialectAskingDefaultValuesReportsTheParameterWithoutOneButNotTheRestParameter() {
    JSParameter plain = parameter(false, false);
    // The order is plain, defaulted, plain, rest. Only the second plain parameter comes after a
    // default and is not a rest parameter, so the expected count is one error.
    JSParameterList list = TestElements.of(JSParameterList.class,
                                           Map.of("getParameters", new JSParameter[]{plain, parameter(true, false), plain, parameter(false, true)}));
    // The subclass plays a dialect that asks an initializer of every parameter except the rest
    // parameter.
    new JavaScriptAnnotatingVisitor(list, myHolder) {
      @Override
      protected boolean needsInitializer(JSParameter parameter) {
        return !parameter.isRest();
      }
    }.visitJSParameterList(list);
    // The recorded messages are passed as the failure message, so a wrong count shows what was
    // reported.
    assertEquals(1, myErrors.size(), myErrors.toString());
  }
}
