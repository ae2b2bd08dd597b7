/*
 * Drives FlowJSAnnotatingVisitor through an AnnotationHolder written in the test, which records
 * each request into the shared list myReported. Each test then compares that list with the exact
 * expected sequence. Colouring appears as the annotated node followed by its text-attributes key.
 * Error and warning requests appear as messages prefixed with their severity, so one list shows
 * both what was reported and how. PSI inputs come from TestElements.of with answer maps keyed by
 * method name.
 */
package com.intellij.lang.javascript.frameworks.flow.validation;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The Flow annotating visitor: colours Flow's type keywords and reports unresolved names as warnings, never errors. */
class NodeFlowAnnotTest {
  /**
   * Filled in call order by the holder below. JUnit Jupiter creates a new test instance per test
   * method by default, so each test starts with an empty list.
   */
  private final List<Object> myReported = new ArrayList<>();
  private final AnnotationHolder myHolder = new AnnotationHolder() {
    @Override
    public AnnotationSession getCurrentAnnotationSession() {
      return new AnnotationSession(TestElements.of(PsiFile.class, Map.of()));
    }

    // Nothing is recorded when the info annotation is created, only when setTextAttributes is
    // called on it. An info annotation left without attributes therefore does not show up in the
    // list.
    @Override
    public Annotation createInfoAnnotation(ASTNode node, String message) {
      return new Annotation() {
        @Override
        public void setTextAttributes(TextAttributesKey key) {
          myReported.add(node);
          myReported.add(key);
        }
      };
    }

    // Errors and warnings carry a prefix naming the severity, so the last test can tell that an
    // ERROR request came out as a warning.
    @Override
    public Annotation createErrorAnnotation(PsiElement element, String message) {
      myReported.add("error: " + message);
      return new Annotation();
    }

    @Override
    public Annotation createWarningAnnotation(PsiElement element, String message) {
      myReported.add("warning: " + message);
      return new Annotation();
    }
  };

  /**
   * A HashMap is used because Map.of rejects null values, and aPlainImportGetsNoKeywordColour
   * needs findChildByType to answer null.
   */
  private static ASTNode nodeWithChild(ASTNode child) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("findChildByType", child);
    return TestElements.of(ASTNode.class, answers);
  }

  @Test
  void theTypeKeywordOfATypeAliasIsColouredAsAKeyword() {
    // The alias node answers this keyword node for findChildByType. The expected list is that node
    // followed by JS_KEYWORD, that is, exactly one setTextAttributes call.
    ASTNode type = TestElements.of(ASTNode.class, Map.of("getElementType", JSTokenTypes.TYPE_KEYWORD));
    TypeScriptTypeAlias alias = TestElements.of(TypeScriptTypeAlias.class, Map.of("getNode", nodeWithChild(type)));
    new FlowJSAnnotatingVisitor(alias, myHolder).visitTypeScriptTypeAlias(alias);
    assertEquals(List.of(type, JSHighlighter.JS_KEYWORD), myReported);
  }

  @Test
  void aPlainImportGetsNoKeywordColour() {
    // With no child found, the visitor must neither colour nor report anything, so the list stays
    // empty.
    ES6ImportDeclaration declaration = TestElements.of(ES6ImportDeclaration.class, Map.of("getNode", nodeWithChild(null)));
    new FlowJSAnnotatingVisitor(declaration, myHolder).visitES6ImportDeclaration(declaration);
    assertEquals(List.of(), myReported);
  }

  @Test
  void anUnresolvedNameAskedAsAnErrorIsReportedAsAWarning() {
    PsiElement name = TestElements.of(PsiElement.class, Map.of());
    // ERROR is the requested highlight type, yet the only entry expected is the warning-prefixed
    // message.
    new FlowJSAnnotatingVisitor(name, myHolder)
      .reportUnresolvedRefProblem(ProblemHighlightType.ERROR, null, name, "Unresolved variable x", null);
    assertEquals(List.of("warning: Unresolved variable x"), myReported);
  }
}
