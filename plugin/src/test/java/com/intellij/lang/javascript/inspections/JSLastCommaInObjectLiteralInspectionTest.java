/*
 * Checks the trailing-comma inspection for object literals on hand-built sibling chains. Each
 * leaf, space or comment knows only its previous sibling, and literal puts a closing brace of type
 * OTHER after a given element as the literal's last child. The first test goes through the
 * registered inspection and checks its level, the reported element and the text. The second calls
 * findErrorNode directly on chains with and without a comma.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JSLastCommaInObjectLiteralInspectionTest {
  /**
   * A type that is neither a comma nor whitespace; it is used for the brace and for a property
   * before a comma.
   */
  private static final IElementType OTHER = new IElementType("OTHER", null);

  /** A leaf of the given type after {@code prev}. */
  private static PsiElement leaf(IElementType type, PsiElement prev) {
    // Only getElementType is given here; it is what tells a comma from other leaves.
    ASTNode node = new ASTNode() {
      @Override
      public @NotNull IElementType getElementType() {
        return type;
      }
    };
    // The chain is read backwards from the brace through getPrevSibling, so this and getNode are
    // all a leaf provides.
    return new PsiElement() {
      @Override
      public ASTNode getNode() {
        return node;
      }

      @Override
      public PsiElement getPrevSibling() {
        return prev;
      }
    };
  }

  private static PsiElement space(PsiElement prev) {
    // Whitespace is recognised by the PsiWhiteSpace type itself, so no node is given.
    return new PsiWhiteSpace() {
      @Override
      public PsiElement getPrevSibling() {
        return prev;
      }
    };
  }

  private static PsiElement comment(PsiElement prev) {
    return new PsiComment() {
      @Override
      public PsiElement getPrevSibling() {
        return prev;
      }
    };
  }

  /** An object literal whose last child is the closing brace after {@code beforeBrace}. */
  private static JSObjectLiteralExpression literal(PsiElement beforeBrace) {
    // The walk starts at this brace and looks at what lies before it.
    PsiElement brace = leaf(OTHER, beforeBrace);
    return TestElements.of(JSObjectLiteralExpression.class, Map.of("getLastChild", brace));
  }

  @Test
  void theDescriptorsInspectionReportsATrailingCommaAsAnError() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    JSLastCommaInObjectLiteralInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(JSLastCommaInObjectLiteralInspection.class::isInstance)
      .map(JSLastCommaInObjectLiteralInspection.class::cast).findFirst().orElseThrow();
    // The default level is ERROR.
    assertSame(HighlightDisplayLevel.ERROR, inspection.getDefaultLevel());

    // The shape of {a: 1,}: an OTHER leaf, then a comma.
    PsiElement comma = leaf(JSTokenTypes.COMMA, leaf(OTHER, null));
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, true);
    ((JSElementVisitor)inspection.buildVisitor(holder, true)).visitJSObjectLiteralExpression(literal(space(comma)));
    List<ProblemDescriptor> problems = holder.getResults();
    assertEquals(1, problems.size());
    // The problem is placed on the comma itself, not on the literal.
    assertSame(comma, problems.get(0).getPsiElement());
    assertEquals("Unneeded comma", problems.get(0).getDescriptionTemplate());
  }

  @Test
  void findsTheCommaPastSpacesAndCommentsOnly() {
    PsiElement comma = leaf(JSTokenTypes.COMMA, null);
    // Going back from the brace, the comment and then the space are skipped to reach the comma.
    assertSame(comma, JSLastCommaInObjectLiteralInspection.findErrorNode(literal(comment(space(comma)))));
    assertSame(comma, JSLastCommaInObjectLiteralInspection.findErrorNode(literal(comma)));
    // a property before the brace, or nothing at all: no problem
    assertNull(JSLastCommaInObjectLiteralInspection.findErrorNode(literal(leaf(OTHER, comma))));
    // Only whitespace, then the start of the chain: null.
    assertNull(JSLastCommaInObjectLiteralInspection.findErrorNode(literal(space(null))));
    // The literal gives no last child, and the result is null rather than an exception.
    assertNull(JSLastCommaInObjectLiteralInspection.findErrorNode(TestElements.of(JSObjectLiteralExpression.class, Map.of())));
  }
}
