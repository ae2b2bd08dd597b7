/*
 * Tests RSymbolImpl on a hand-built tree for ":user_id" that starts at offset 10, with a ":" child
 * at 10 and a "user_id" child at 11. The Node class implements only the ASTNode navigation the
 * symbol needs: parent, first child, next sibling, text, offset and PSI. symbol() sets the root
 * node's PSI to the RSymbolImpl after building it, so the node and the element refer to each
 * other. The tests cover the name taken from the second child, its offset, the single reference
 * and visitor dispatch.
 */
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl.basicTypes;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.paramDefs.ParamDefReference;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.RSymbol;
import org.jetbrains.plugins.ruby.ruby.lang.psi.visitors.RubyElementVisitor;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RSymbolImplTest {
  /** A syntax-tree node with text at an offset; its children follow one another. */
  private static final class Node implements ASTNode {
    private final String myText;
    private final int myOffset;
    private final List<Node> myChildren = new ArrayList<>();
    /**
     * Set by add on the parent; it stays null for the root, which getTreeNext relies on.
     */
    private Node myParent;
    /**
     * Not final because symbol() replaces the default wrapper with the RSymbolImpl once that
     * exists.
     */
    private PsiElement myPsi;

    Node(String text, int offset) {
      myText = text;
      myOffset = offset;
      myPsi = new ASTWrapperPsiElement(this);
    }

    /**
     * Links the child to this node before storing it, so the child can find its siblings;
     * returning this lets calls chain.
     */
    Node add(Node child) {
      child.myParent = this;
      myChildren.add(child);
      return this;
    }

    @Override
    public @NotNull IElementType getElementType() {
      return new IElementType("node", null);
    }

    @Override
    public @NotNull String getText() {
      return myText;
    }

    @Override
    public int getStartOffset() {
      return myOffset;
    }

    @Override
    public PsiElement getPsi() {
      return myPsi;
    }

    @Override
    public ASTNode getTreeParent() {
      return myParent;
    }

    @Override
    public ASTNode getFirstChildNode() {
      return myChildren.isEmpty() ? null : myChildren.get(0);
    }

    @Override
    public ASTNode getTreeNext() {
      // A root node has no siblings.
      if (myParent == null) return null;
      // Node does not override equals, so indexOf finds this exact instance among the parent's
      // children.
      int index = myParent.myChildren.indexOf(this);
      // The last child has no next sibling, which ends a walk over the children.
      return index + 1 < myParent.myChildren.size() ? myParent.myChildren.get(index + 1) : null;
    }
  }

  /** ":user_id" at offset 10 of the file. */
  private static RSymbolImpl symbol() {
    // The tree is ":user_id" at 10, with ":" at 10 and "user_id" at 11, one past the colon.
    Node node = new Node(":user_id", 10).add(new Node(":", 10)).add(new Node("user_id", 11));
    RSymbolImpl symbol = new RSymbolImpl(node);
    // Without this the root node would still return its plain wrapper rather than the symbol under
    // test.
    node.myPsi = symbol;
    return symbol;
  }

  @Test
  void theNameIsTheTextAfterTheColon() {
    RSymbolImpl symbol = symbol();
    assertEquals("user_id", symbol.getName());
    assertEquals("user_id", symbol.getValue());
    assertEquals("user_id", symbol.getNameIdentifier().getText());
    // the offset is that of the name, not of the colon
    assertEquals(11, symbol.getTextOffset());
  }

  @Test
  void aPlainSymbolGetsOneParamDefReference() {
    RSymbolImpl symbol = symbol();
    PsiReference[] references = symbol.getReferences();
    assertEquals(1, references.length);
    assertInstanceOf(ParamDefReference.class, references[0]);
    // getReference returns a reference of the same class as the one in getReferences.
    assertSame(references[0].getClass(), symbol.getReference().getClass());
  }

  @Test
  void rubyVisitorsVisitItAsASymbol() {
    RSymbolImpl symbol = symbol();
    List<RSymbol> visited = new ArrayList<>();
    symbol.accept(new RubyElementVisitor() {
      @Override
      public void visitRSymbol(@NotNull RSymbol s) {
        visited.add(s);
      }
    });
    // accept reaches visitRSymbol exactly once, and passes the symbol itself.
    assertEquals(List.of(symbol), visited);
  }
}
