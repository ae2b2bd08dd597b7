/*
 * Builds Drools PSI trees by hand and checks the generated accessors and visitor dispatch. n wraps
 * HandBuiltTree.node with the Drools element factory, so getPsi on each node returns the PSI class
 * for its element type, and token supplies the text between nodes.
 */
package com.intellij.plugins.drools.lang.psi;

import com.intellij.lang.puppet.psi.HandBuiltTree;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.intellij.lang.puppet.psi.HandBuiltTree.token;
import static com.intellij.plugins.drools.lang.psi.DroolsTypes.*;
import static org.junit.jupiter.api.Assertions.*;

class DroolsPsiNodesTest {
  private static HandBuiltTree n(IElementType type, HandBuiltTree... children) {
    // Factory::createElement chooses the PSI class from the element type, which is why each getPsi
    // result can be cast to the matching Drools interface.
    return HandBuiltTree.node(Factory::createElement, type, children);
  }

  @Test
  void instanceOfExpressionOffersItsOperandAndType() {
    // true instanceof Boolean
    DroolsInstanceOfExpr expr = (DroolsInstanceOfExpr)n(INSTANCE_OF_EXPR, n(BOOLEAN_LITERAL, token("true")), token(" instanceof "),
                                                          n(TYPE, token("Boolean"))).getPsi();
    // getExpression finds the boolean literal child; the TYPE node holds only a token, so its
    // identifier list is empty.
    assertTrue(expr.getExpression() instanceof DroolsBooleanLiteral);
    assertEquals("true", expr.getExpression().getText());
    assertEquals("Boolean", expr.getType().getText());
    assertTrue(expr.getType().getIdentifierList().isEmpty());
  }

  @Test
  void typeDeclarationHasOptionalPartsAndAMandatoryName() {
    // declare Student extends Person @traitable end, without the name node
    DroolsTypeDeclaration declaration = (DroolsTypeDeclaration)n(TYPE_DECLARATION, token("declare "), n(SUPER_TYPE, token("extends Person")),
                                                                 n(TRAITABLE, token("@traitable")), token(" end")).getPsi();
    assertEquals("extends Person", declaration.getSuperType().getText());
    assertNotNull(declaration.getTraitable());
    assertTrue(declaration.getFieldList().isEmpty());
    // Without a TYPE_NAME child, the mandatory getter throws IllegalStateException instead of
    // returning null.
    assertThrows(IllegalStateException.class, declaration::getTypeName);
    DroolsTypeDeclaration named = (DroolsTypeDeclaration)n(TYPE_DECLARATION, token("declare "), n(TYPE_NAME, token("Student")), token(" end")).getPsi();
    assertEquals("Student", named.getTypeName().getText());

    DroolsCastExpr cast = (DroolsCastExpr)n(CAST_EXPR, token("(Person) "), n(STRING_LITERAL, token("\"x\""))).getPsi();
    // The cast's type is only a token here, with no type node, so both type getters return null,
    // while the string literal is still found as the expression.
    assertNull(cast.getPrimitiveType());
    assertNull(cast.getType());
    assertEquals("\"x\"", cast.getExpression().getText());
  }

  @Test
  void droolsVisitorsGetTheTypedCallback() {
    List<String> visited = new ArrayList<>();
    DroolsVisitor visitor = new DroolsVisitor() {
      @Override public void visitInstanceOfExpr(DroolsInstanceOfExpr o) { visited.add("instanceOf"); }
      @Override public void visitInsertRhsStatement(DroolsInsertRhsStatement o) { visited.add("insert"); }
      @Override public void visitLabel(DroolsLabel o) { visited.add("label"); }
    };
    // An empty node is enough, because accept dispatches on the PSI class, not on the children.
    n(INSTANCE_OF_EXPR).getPsi().accept(visitor);
    n(INSERT_RHS_STATEMENT, token("insert(p);")).getPsi().accept(visitor);
    n(LABEL, token("$p :")).getPsi().accept(visitor);
    // This visitor has no callback for boolean literals, so nothing is recorded and the list stays
    // at three entries.
    n(BOOLEAN_LITERAL, token("false")).getPsi().accept(visitor);
    assertEquals(List.of("instanceOf", "insert", "label"), visited);

    List<String> expressions = new ArrayList<>();
    DroolsVisitor expressionVisitor = new DroolsVisitor() {
      // Only visitExpression is overridden: the boolean literal and the cast reach it through
      // their default typed callbacks and the label does not, which gives ["false", "(int) 1"].
      @Override public void visitExpression(DroolsExpression o) { expressions.add(o.getText()); }
    };
    n(BOOLEAN_LITERAL, token("false")).getPsi().accept(expressionVisitor);
    n(CAST_EXPR, token("(int) 1")).getPsi().accept(expressionVisitor);
    n(LABEL, token("$p :")).getPsi().accept(expressionVisitor);
    assertEquals(List.of("false", "(int) 1"), expressions);
  }
}
