package org.jetbrains.plugins.slim;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyElementType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The Ruby compound statement of a Slim file: its node type and the Ruby statements it holds. */
class RubySlimElementTypesTest {
  /** A Ruby element of the tree. */
  private static final class RubyNodePsi extends ASTWrapperPsiElement implements RPsiElement {
    RubyNodePsi(ASTNode node) {
      super(node);
    }
  }

  /** A node whose children follow one another; Ruby nodes stand for Ruby elements, the others for plain ones. */
  private static final class Node implements ASTNode {
    private final PsiElement myPsi;
    private final List<Node> myChildren;
    private Node myNext;

    Node(boolean ruby, Node... children) {
      myPsi = ruby ? new RubyNodePsi(this) : new ASTWrapperPsiElement(this);
      myChildren = List.of(children);
      for (int i = 0; i + 1 < children.length; i++) children[i].myNext = children[i + 1];
    }

    @Override
    public @NotNull IElementType getElementType() {
      return RubySlimElementTypes.COMPOUND_STATEMENT;
    }

    @Override
    public PsiElement getPsi() {
      return myPsi;
    }

    @Override
    public ASTNode getFirstChildNode() {
      return myChildren.isEmpty() ? null : myChildren.get(0);
    }

    @Override
    public ASTNode getTreeNext() {
      return myNext;
    }
  }

  @Test
  void theCompoundStatementListsItsRubyChildrenInOrder() {
    assertSame(SlimCompoundStatementImpl.class, ((RubyElementType)RubySlimElementTypes.COMPOUND_STATEMENT).getPsiClass());

    Node first = new Node(true);
    Node second = new Node(true);
    SlimCompoundStatementImpl statement = new SlimCompoundStatementImpl(new Node(false, first, new Node(false), second));
    assertEquals(List.of(first.getPsi(), second.getPsi()), statement.getStatements());
  }
}
