/*
 * Checks two Thymeleaf PSI behaviours over minimal AST nodes: a variable element that serves as
 * its own reference, and how expression elements dispatch to a ThymesVisitor rather than to a
 * plain PsiElementVisitor. Each node answers only its element type, text and start offset.
 */
package com.intellij.thymeleaf.lang.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.thymeleaf.lang.psi.ThymesConditionalExpression;
import com.intellij.thymeleaf.lang.psi.ThymesElExpression;
import com.intellij.thymeleaf.lang.psi.ThymesVariableInitializer;
import com.intellij.thymeleaf.lang.psi.ThymesVisitor;
import com.intellij.thymeleaf.lang.support.beans.ThymeleafVariable;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ThymeleafExpressionPsiTest {
  private static ASTNode node(int start, String text) {
    return new ASTNode() {
      @Override
      public IElementType getElementType() {
        // Each call makes a new element type named EXPR; only the text and the offset matter to
        // the checks.
        return new IElementType("EXPR", null);
      }

      @Override
      public String getText() {
        return text;
      }

      @Override
      public int getStartOffset() {
        return start;
      }
    };
  }

  @Test
  void variableIsItsOwnReferenceOverItsWholeText() {
    ThymeleafVariableImpl variable = new ThymeleafVariableImpl(node(10, "user")) { };
    // The range is relative to the element, so the start offset of 10 plays no part: user spans 0
    // to 4.
    assertEquals(new TextRange(0, 4), variable.getRangeInElement());
    PsiReference[] references = variable.getReferences();
    assertEquals(1, references.length);
    assertSame(variable, references[0]);
    assertSame(variable, variable.getReference());
    assertEquals("user", variable.getCanonicalText());
    // No declarations are known: nothing resolves and nothing is offered.
    assertNull(variable.resolve());
    assertEquals(0, variable.getVariants().length);
    ThymeleafVariable declared = new ThymeleafVariable("user", new com.intellij.psi.PsiType() { }, null);
    // Even a declared variable of the same name is not taken as this reference's target.
    assertFalse(variable.isReferenceTo(declared));
    // The reference is a hard one, not soft.
    assertFalse(variable.isSoft());
  }

  @Test
  void thymeleafVisitorsGetTheSpecificVisitMethod() {
    List<String> visited = new ArrayList<>();
    ThymesVisitor visitor = new ThymesVisitor() {
      @Override
      public void visitConditionalExpression(ThymesConditionalExpression o) {
        visited.add("conditional");
      }

      @Override
      public void visitVariableInitializer(ThymesVariableInitializer o) {
        visited.add("initializer");
      }

      @Override
      public void visitElement(PsiElement element) {
        visited.add("element");
      }
    };
    ThymesConditionalExpressionImpl conditional = new ThymesConditionalExpressionImpl(node(0, "a ? b : c"));
    // The cast to PsiElementVisitor shows that the choice of visit method is made at run time, not
    // by overload.
    conditional.accept((PsiElementVisitor)visitor);
    new ThymesVariableInitializerImpl(node(0, "x")).accept((PsiElementVisitor)visitor);
    // A plain visitor gets the generic element visit.
    conditional.accept(new PsiElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        visited.add("plain");
      }
    });
    assertEquals(List.of("conditional", "initializer", "plain"), visited);
    assertEquals(List.<ThymesElExpression>of(), conditional.getElExpressionList());
  }
}
