/*
 * Inserts Ruby statements into a Slim template. It parses small throwaway Slim files from text and
 * moves their nodes into the real tree. Insertion before an anchor writes a minus marker, the
 * element and a newline. Insertion after a statement copies a newline and a "- statement" line
 * from a parsed fragment.
 */
package org.jetbrains.plugins.slim.ruby.psi;

import com.intellij.embedding.TemplateMasqueradingLexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiParserFacade;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyElementFactory;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.blocks.RCompoundStatement;
import org.jetbrains.plugins.slim.SlimFileType;
import org.jetbrains.plugins.slim.SlimLanguage;
import org.jetbrains.plugins.slim.psi.SlimFile;

public final class SlimRubyUtil {
  private SlimRubyUtil() {
  }

  @NotNull
  private static PsiElement getMinusElement(Project project) {
    // Parsing "- foo()" gives a control line whose first leaf is the minus token, reached by
    // taking the first child twice below the document.
    SlimFile pseudoPhysicalFile = (SlimFile) RubyElementFactory.createPseudoPhysicalFile(project, SlimFileType.SLIM, "- foo()");
    PsiElement document = pseudoPhysicalFile.getDocument();
    assert document != null;
    PsiElement div = document.getFirstChild();
    PsiElement rubyInSlimCode = div.getFirstChild();
    PsiElement minus = rubyInSlimCode.getFirstChild();

    assert minus != null && minus.getNode().getElementType() == TemplateMasqueradingLexer.MINUS_TYPE;
    return minus;
  }

  public static PsiElement addRubyStatementBefore(@NotNull PsiFile slimPsiFile, @NotNull RCompoundStatement compoundStatement,
                                     @NotNull PsiElement element, @NotNull PsiElement anchor) {
    PsiElement elementAt = slimPsiFile.getViewProvider().findElementAt(compoundStatement.getTextRange().getStartOffset(),
        SlimLanguage.INSTANCE);
    assert elementAt != null;
    PsiElement parent = anchor.getParent();
    assert parent != null;
    PsiElement minus;
    // An anchor with no earlier sibling starts its line, so insertion moves up a level and goes
    // before the grandparent's first child.
    if (anchor.getPrevSibling() == null) {
      parent = parent.getParent();
      anchor = parent.getFirstChild();
    } else {
      // Steps back to the first sibling on the anchor's line, so the new line is inserted before
      // that line rather than in the middle of it.
      while (anchor.getPrevSibling() != null && !anchor.getPrevSibling().getText().contains("\n")) {
        anchor = anchor.getPrevSibling();
      }
    }

    minus = getMinusElement(element.getProject());

    // Results in the order minus, element, newline, old anchor, because the element is placed
    // before the newline that follows the minus.
    minus = parent.addBefore(minus, anchor);
    PsiElement whiteSpace = PsiParserFacade.SERVICE.getInstance(element.getProject()).createWhiteSpaceFromText("\n");
    parent.addAfter(whiteSpace, minus);
    anchor = minus.getNextSibling();
    return parent.addBefore(element, anchor);
  }

  public static PsiElement addRubyStatementAfter(@NotNull PsiFile slimPsiFile, @NotNull RCompoundStatement compoundStatement,
                                                 @NotNull PsiElement element) {
    PsiElement elementAt = slimPsiFile.getViewProvider().findElementAt(compoundStatement.getTextRange().getStartOffset(),
        SlimLanguage.INSTANCE);
    assert elementAt != null;
    PsiElement indentationBlock = elementAt.getParent();
    PsiFile pseudoPhysicalFileWithFragment = RubyElementFactory.createPseudoPhysicalFile(slimPsiFile.getProject(),
        SlimFileType.SLIM, "- foo();\n- " + element.getText());
    PsiElement parent = indentationBlock.getParent();
    // Children 1 and 2 are taken as the line break and the copied statement's line; the dummy
    // foo() line is dropped.
    PsiElement newLine = pseudoPhysicalFileWithFragment.getChildren()[1];
    PsiElement stmt = pseudoPhysicalFileWithFragment.getChildren()[2];
    // Adds the newline right after the block holding the compound statement, then adds the
    // statement line after that newline.
    return parent.addAfter(stmt, parent.addAfter(newLine, indentationBlock));
  }
}
