/*
 * Extracts a run of sibling HAML tags into a new partial file and puts a `render :partial` line in
 * their place. These methods override hooks of `ExtractIncludeFileBase`. `findPairToExtract` maps
 * the selected offsets to a first and last tag, and `verifyChildRange` accepts the pair only when
 * both share a parent. `doExtract` writes the tags' text, with its leading indent stripped, into
 * the new file and returns the file's path relative to the including file. `doReplaceRange` turns
 * that path into a partial name and swaps the tags for the render call.
 */
package org.jetbrains.plugins.haml.refactoring;

import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiBinaryFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.PsiFileSystemItemUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.lang.ExtractIncludeDialog;
import com.intellij.refactoring.lang.ExtractIncludeFileBase;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.haml.HAMLLanguage;
import org.jetbrains.plugins.haml.psi.HAMLTokenTypes;
import org.jetbrains.plugins.haml.psi.impl.HAMLTagImpl;
import org.jetbrains.plugins.ruby.rails.refactoring.ExtractPartialDialog;

public class HAMLExtractPartialHandler extends ExtractIncludeFileBase<HAMLTagImpl> {

  protected ExtractIncludeDialog createDialog(PsiDirectory containingDirectory, String extractExtension) {
    return new ExtractPartialDialog(containingDirectory, extractExtension);
  }

  @NotNull
  protected String doExtract(PsiDirectory targetDirectory, String targetFileName, HAMLTagImpl first, HAMLTagImpl last,
                             Language includingLanguage) throws IncorrectOperationException {
    PsiElement parent = first.getParent();
    Project project = parent.getProject();
    PsiFile including = first.getContainingFile();
    // The copied text runs from the start of the first tag to the end of the last one, so any text
    // between the tags, such as nested children or blank lines, goes along with them.
    String newFileText = including.getText().substring(first.getTextRange().getStartOffset(), last.getTextRange().getEndOffset());

    // The text of the first tag's indent is removed after each newline, so nested lines keep their
    // relative depth. For example, with an indent of "  ", "%p\n  %b\n    %i" becomes "%p\n%b\n
    // %i". The first line has no preceding newline in the copied text, so it is left as is.
    final PsiElement prev = first.getPrevSibling();
    if (prev != null && prev.getNode().getElementType() == HAMLTokenTypes.INDENT) {
       newFileText = newFileText.replace("\n" + prev.getText(), "\n");
    }

    PsiFile extracted = targetDirectory.createFile(targetFileName);
    // Only a text file has a Document to write into; a binary file would leave `doc` null.
    assert !(extracted instanceof PsiBinaryFile);

    Document doc = PsiDocumentManager.getInstance(project).getDocument(extracted);
    assert doc != null;

    // The whole content of the new file, whatever it holds, is replaced by the copied text.
    doc.replaceString(0, doc.getTextLength(), newFileText);

    // The document is committed before the indent is adjusted, so the code style manager works on
    // a PSI tree that matches the new text.
    PsiDocumentManager.getInstance(project).commitDocument(doc);
    CodeStyleManager.getInstance(extracted.getProject()).adjustLineIndent(extracted, extracted.getTextRange());

    // A null path means the partial can't be addressed from the including file, so the refactoring
    // is aborted with an exception.
    String relativePath = PsiFileSystemItemUtil.getRelativePath(including, extracted);
    if (relativePath == null) {
      throw new IncorrectOperationException("Cannot extract!");
    } 
    return relativePath;       
  }

  protected void doReplaceRange(final String includePath, final HAMLTagImpl first, final HAMLTagImpl last) {
    // Document changes must run inside a write action.
    ApplicationManager.getApplication().runWriteAction(() -> {
      // The folder part of the path is kept; from the file name a leading underscore is dropped and
      // everything from the first dot on is cut. For example, "shared/_form.html.haml" gives "shared/form".
      int slash = includePath.lastIndexOf('/');
      // When there is no slash, `slash` is -1, so the whole path is the file name and the folder
      // prefix below is empty.
      String fileName = includePath.substring(slash + 1);
      if (fileName.startsWith("_")) {
        fileName = fileName.substring(1);
      }
      int dot = fileName.indexOf('.');
      if (dot >= 0) {
        fileName = fileName.substring(0, dot);
      }
      String partialName = includePath.substring(0, slash + 1) + fileName;

      final PsiDocumentManager docManager = PsiDocumentManager.getInstance(first.getProject());

      final Document document = docManager.getDocument(first.getContainingFile());
      assert document != null;
      // Replaces everything from the first tag's start to the last tag's end with a single line
      // such as "= render :partial => 'shared/form'".
      document.replaceString(first.getTextRange().getStartOffset(),
                             last.getTextRange().getEndOffset(),
                             "= render :partial => '" + partialName + "'");
      docManager.commitDocument(document);
    });
  }

  protected boolean verifyChildRange(HAMLTagImpl first, HAMLTagImpl last) {
    // Null tags are rejected. A range that spans different parents can't be cut out as one block.
    return first != null && last != null && first.getParent() == last.getParent();
  }

  /**
   * Before the tags are looked up, whitespace, EOL and INDENT tokens are skipped forward from
   * `start` and backward from `end - 1`, the last selected character. This way a selection that
   * includes surrounding blank space still lands on real tags.
   */
  protected Pair<HAMLTagImpl,HAMLTagImpl> findPairToExtract (int start, int end) {
    PsiElement startElement = myIncludingFile.getViewProvider().findElementAt(start, HAMLLanguage.INSTANCE);
    while (startElement != null) {
      final IElementType type = startElement.getNode().getElementType();
      if (type != HAMLTokenTypes.WHITESPACE && type != HAMLTokenTypes.EOL && type != HAMLTokenTypes.INDENT) {
        break;
      }
      startElement = startElement.getNextSibling();
    }

    // Filter content is refused as a whole: returning null means no pair is found.
    if (startElement != null && startElement.getNode().getElementType() == HAMLTokenTypes.FILTER_CONTENT) {
      return null; // don't extract partial of filter content
    }

    PsiElement endElement = myIncludingFile.getViewProvider().findElementAt(end - 1, HAMLLanguage.INSTANCE);
    while (endElement != null) {
      final IElementType type = endElement.getNode().getElementType();
      if (type != HAMLTokenTypes.WHITESPACE && type != HAMLTokenTypes.EOL && type != HAMLTokenTypes.INDENT) {
        break;
      }
      endElement = endElement.getPrevSibling();
    }

    // The search begins at the element itself (strict = false), so a token that is already a tag
    // is taken as is.
    HAMLTagImpl first = PsiTreeUtil.getParentOfType(startElement, HAMLTagImpl.class, false);
    HAMLTagImpl last = PsiTreeUtil.getParentOfType(endElement, HAMLTagImpl.class, false);

    // If the last tag lies inside the first, the selection ends within the first tag's children,
    // so the whole first tag is extracted on its own.
    if (last != null && PsiTreeUtil.isAncestor(first, last, false)) {
      return Pair.create(first, first);
    }
    else {
      return Pair.create(first, last);
    }
  }

  @NotNull
  protected Language getLanguageForExtract(PsiElement firstExtracted) {
    final HAMLLanguage language = HAMLLanguage.INSTANCE;
    return language;    
  }

  public String getActionTitle() {
    return "Partial...";
  }

  protected String getRefactoringName() {
    return "Extract Partial";
  }
}
