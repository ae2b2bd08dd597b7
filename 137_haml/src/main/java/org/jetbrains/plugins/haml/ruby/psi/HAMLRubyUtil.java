/*
 * Inserts a copy of a Ruby statement, plus a line break, into a HAML file just before or just
 * after an existing compound statement. Each method finds the anchor in the HAML tree and parses a
 * throwaway HAML snippet to get ready-made line-break and statement nodes. It then adds those
 * nodes to the anchor's parent.
 */
package org.jetbrains.plugins.haml.ruby.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.plugins.haml.HAMLFileType;
import org.jetbrains.plugins.haml.HAMLLanguage;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyElementFactory;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.blocks.RCompoundStatement;

public class HAMLRubyUtil {

  public static PsiElement addRubyStatementBefore(PsiFile hamlPsiFile, RCompoundStatement compoundStatement, PsiElement elementToAdd) {
    // The anchor is the parent of the HAML-language leaf at the compound statement's start offset,
    // so a HAML element must exist at that offset.
    PsiElement anchor = hamlPsiFile.getViewProvider().findElementAt(compoundStatement.getTextRange().getStartOffset(), HAMLLanguage.INSTANCE).getParent();
    // A dummy first statement makes the parsed file contain a line break followed by the statement to insert
    PsiFile newFile = RubyElementFactory.createPseudoPhysicalFile(hamlPsiFile.getProject(), HAMLFileType.HAML, "- foo();\n- " + elementToAdd.getText());
    PsiElement parent = anchor.getParent();
    // In the snippet's document node, child 0 is the dummy statement, child 1 the line break and
    // child 2 the statement to insert.
    PsiElement document = newFile.getChildren()[0];
    PsiElement newLine = document.getChildren()[1];
    PsiElement element2Insert = document.getChildren()[2];

    PsiElement addedElement = parent.addBefore( newLine, anchor);
    // Inserting before the freshly added line break gives the order statement, line break, anchor;
    // the returned value is the added copy of the statement, not the snippet node.
    addedElement = parent.addBefore(element2Insert, addedElement);

    return addedElement;
  }

  public static PsiElement addRubyStatementAfter(PsiFile hamlPsiFile, RCompoundStatement compoundStatement, PsiElement elementToAdd) {
    PsiElement anchor = hamlPsiFile.getViewProvider().findElementAt(compoundStatement.getTextRange().getStartOffset(), HAMLLanguage.INSTANCE).getParent();
    PsiFile newFile = RubyElementFactory.createPseudoPhysicalFile(hamlPsiFile.getProject(), HAMLFileType.HAML, "- foo();\n- " + elementToAdd.getText());
    PsiElement parent = anchor.getParent();
    PsiElement document = newFile.getChildren()[0];
    PsiElement newLine = document.getChildren()[1];
    PsiElement element2Insert = document.getChildren()[2];

    PsiElement addedElement = parent.addAfter( newLine, anchor);
    // Mirrors the before case: adding after the new line break gives the order anchor, line break,
    // statement.
    addedElement = parent.addAfter(element2Insert, addedElement);

    return addedElement;
  }
}
