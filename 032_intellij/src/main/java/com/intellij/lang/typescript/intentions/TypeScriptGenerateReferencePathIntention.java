/*
 * Offers, on a TypeScript reference that resolves into another file, to add a triple-slash
 * reference path comment pointing at that file. isAvailable resolves the reference's parent
 * expression and rejects the case when resolution fails, when the target is the current file, or
 * when the target's name is in JavaScriptIndex.LIBS_D_TS. It also rejects the case when a
 * reference comment or import statement found by walking the surrounding sibling levels already
 * points at that file. invoke resolves the reference again and inserts the new comment after the
 * last reference path comment in the file's leading comment block, or at offset 0.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptReferenceContributor;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGenerateReferencePathIntention extends PsiElementBaseIntentionAction {
  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final PsiFile file = element.getContainingFile();
    @Nullable PsiComment lastReferencePathComment = null;
    PsiElement child = file.getFirstChild();
    // Only the leading run of comments and whitespace is scanned, so a reference comment placed
    // after the first code node is never treated as the insertion anchor.
    while(child instanceof PsiComment || child instanceof PsiWhiteSpace) {
      if (child instanceof PsiComment) {
        @Nullable final String path = TypeScriptReferenceContributor.findReferencePath((PsiComment) child);
        if (path != null) {
          lastReferencePathComment = (PsiComment) child;
        }
      }
      child = child.getNextSibling();
    }
    // Default offset 0 puts the new line at the start of the file; this also happens when the
    // whitespace after the last reference comment has no newline. Example: that whitespace starts
    // at 20 with text "\n  ", so newlineOffset is 0 and offset becomes 21, the start of the next
    // line.
    int offset = 0;
    if (lastReferencePathComment != null) {
      final PsiElement ws = lastReferencePathComment.getNextSibling();
      if (ws instanceof PsiWhiteSpace) {
        int newlineOffset = ws.getText().indexOf('\n');
        if (newlineOffset >= 0) {
          offset = ws.getTextRange().getStartOffset() + newlineOffset + 1;
        }
      }
    }
    // The cast relies on isAvailable having checked that the parent is a JSReferenceExpression;
    // resolving again here returns quietly if the target has vanished.
    final PsiElement resolve = ((JSReferenceExpression) element.getParent()).resolve();
    if (resolve == null) {
      return;
    }
    // The path goes from the current file to the resolved file, using '/' as the separator
    // whatever the platform.
    final String relativePath = VfsUtil.getPath(file.getVirtualFile(), resolve.getContainingFile().getVirtualFile(), '/');
    editor.getDocument().insertString(offset, "///<reference path=\"" + relativePath + "\"/>\n");
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    final PsiFile containingFile = element.getContainingFile();
    if (containingFile instanceof JSFile &&
        element.getParent() instanceof JSReferenceExpression &&
        DialectDetector.isTypeScript(element)) {
      final PsiElement resolve = ((JSReferenceExpression) element.getParent()).resolve();

      if (resolve == null) {
          return false;
      }

      final PsiFile referencedFile = resolve.getContainingFile();
      final PsiFile currentFile = element.getContainingFile();
      if (referencedFile == null || currentFile == null) {
          return false;
      }
      if (referencedFile.isEquivalentTo(currentFile)) {
          return false; // same file
      }

      // References into files whose names are listed in LIBS_D_TS get no reference comment.
      if (JavaScriptIndex.LIBS_D_TS.contains(referencedFile.getName())) {
          return false;
      }

      // The scan starts at the first sibling of the reference expression's own parent, then works
      // outward level by level.
      PsiElement currentElement = element.getParent().getParent().getFirstChild();
      // look for an existing reference comment or import of the referenced file
      while (currentElement != null) {
        if (currentElement instanceof PsiComment) {
          final PsiFile file = TypeScriptReferenceContributor.findReferencedFile(((PsiComment) currentElement));
          if (file != null && file.isEquivalentTo(referencedFile)) {
            return false;
          }
        } else if (currentElement instanceof TypeScriptImportStatement) {
          TypeScriptExternalModuleReference externalModuleReference = ((TypeScriptImportStatement)currentElement).getExternalModuleReference();
          if (externalModuleReference != null) {
            Collection<PsiElement> elements = externalModuleReference.multiResolve();

            for (PsiElement importResolve : elements) {
              if (importResolve instanceof PsiFile && importResolve.isEquivalentTo(referencedFile)) {
                return false;
              }
            }
          }
        }

        // When a level runs out, the walk jumps to the first child of the grandparent, so it
        // rescans the enclosing level from its start. It ends with true once the level just
        // finished was the file's top level.
        final PsiElement nextSibling = currentElement.getNextSibling();
          if (nextSibling != null) {
              currentElement = nextSibling;
          }
          else {
            PsiElement parent = currentElement.getParent();
              if (parent instanceof PsiFile) {
                  return true;
              }
            final PsiElement grandParent = parent.getParent();
              if (grandParent == null) {
                  return true;
              }
            currentElement = grandParent.getFirstChild();
          }
      }
      return true;
    }
    return false;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("ts.generate.reference.path.name");
  }

  @NotNull
  @Override
  public String getText() {
    return getFamilyName();
  }
}
