/*
 * Checks that EmbeddedSlimElementImpl.findStatements searches a hand-built PSI tree for
 * RCompoundStatement blocks at any depth below the markup and returns their statements. It does
 * not look inside those statements or take statements that lie outside a block.
 */
package org.jetbrains.plugins.slim.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.blocks.RCompoundStatement;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Ruby statements inside embedded Slim: the statements of the Ruby blocks found under the Slim markup. */
class EmbeddedSlimElementImplTest {
  /**
   * A Ruby element with fixed text and children.
   */
  private static final class Statement implements RPsiElement {
    private final String myText;
    private final PsiElement[] myChildren;

    Statement(String text, PsiElement... children) {
      myText = text;
      myChildren = children;
    }

    @Override
    public String getText() {
      return myText;
    }

    @Override
    public PsiElement @NotNull [] getChildren() {
      return myChildren;
    }
  }

  /**
   * A compound statement whose getStatements lists exactly the given statements.
   */
  private static RCompoundStatement block(RPsiElement... statements) {
    return new RCompoundStatement() {
      @Override
      public @NotNull List<RPsiElement> getStatements() {
        return List.of(statements);
      }
    };
  }

  /**
   * A plain element that only has children.
   */
  private static PsiElement markup(PsiElement... children) {
    return new PsiElement() {
      @Override
      public PsiElement @NotNull [] getChildren() {
        return children;
      }
    };
  }

  @Test
  void statementsOfRubyBlocksUnderTheMarkupAreFound() {
    Statement title = new Statement("title = 'Blog'");
    Statement posts = new Statement("posts.each do |post|", new Statement("hidden"));
    Statement footer = new Statement("render 'footer'");
    // One block sits directly under the root, one sits three levels down inside nested markup, and
    // one statement lies outside any block.
    PsiElement slim = markup(block(title, posts), markup(markup(block(footer))), new Statement("not in a block"));

    List<RPsiElement> found = EmbeddedSlimElementImpl.findStatements(slim);
    // The three are title, posts and footer: "hidden", a child of posts, and "not in a block" are
    // not returned. The set comparison ignores order.
    assertEquals(3, found.size());
    assertEquals(Set.of(title, posts, footer), Set.copyOf(found));
    // Markup with no children gives an empty list.
    assertEquals(List.of(), EmbeddedSlimElementImpl.findStatements(markup()));
  }
}
