/*
 * Quick fix that rewrites the type in a JSDoc tag so it matches a given JavaScript type. The
 * constructor turns the type into text and picks a message key from whether the element is a
 * parameter, a function or something else. invoke uses the same split to choose the tag kind
 * (param, return or type), finds the first tag of that kind in the stored comment, replaces the
 * tag's value text in the document and commits it. getText fills the message with the element name
 * and type text, and getFamilyName reuses it.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor.MetaDocType;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils.DocTag;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeJSDocTypeFix extends LocalQuickFixAndIntentionActionOnPsiElement {

  @NotNull private final String myType;
  private final String myNameKey;
  /**
   * The comment whose tags invoke scans; unless it is a JSDocComment, invoke makes no change.
   */
  @NotNull private PsiElement myComment;

  public ChangeJSDocTypeFix(@NotNull JSNamedElement psiElement, @NotNull PsiElement comment, @NotNull JSType newType) {
    super(psiElement);
    myComment = comment;
    myType = JSTypeUtils.getNonValueTypeText(newType);
    // JSParameter is tested before JSFunction, the same order invoke uses to pick the tag kind, so
    // the message and the edited tag agree.
    myNameKey = psiElement instanceof JSParameter? "javascript.fix.change.parameter.type" :
                psiElement instanceof JSFunction? "javascript.fix.set.method.return.type" :
                "javascript.fix.change.type";
  }

  @Override
  public void invoke(@NotNull final Project project,
                     @NotNull final PsiFile file,
                     @Nullable("is null when called from inspection") Editor editor,
                     @NotNull final PsiElement startElement,
                     @NotNull final PsiElement endElement) {
    // Stops when the element's file cannot be made writable.
    if (!FileModificationService.getInstance().preparePsiElementForWrite(startElement)) return;

    if (!(myComment instanceof JSDocComment)) return;
    JSDocTag[] tags = ((JSDocComment)myComment).getTags();

    MetaDocType actionType = startElement instanceof JSParameter ? MetaDocType.PARAMETER :
                             startElement instanceof JSFunction ? MetaDocType.RETURN :
                             MetaDocType.TYPE;
    String parameterName = startElement instanceof JSParameter? ((JSParameter)startElement).getName():null;

    // A parameter without a name cannot be matched against a tag's name, so nothing is edited.
    if (actionType == MetaDocType.PARAMETER && parameterName == null) return;

    for(JSDocTag t: tags) {
      DocTag tag = JSDocumentationUtils.getDocTag(t.getText());
      JSDocTagValue tagValue = t.getValue();
      PsiElement type = null;

      // The tag kind is parsed from the tag's full text, and a tag with no value is skipped.
      if (tag != null && tag.type == actionType && tagValue != null) {
        if (actionType == MetaDocType.PARAMETER) {
          // A param tag's value counts only when a non-whitespace element follows it and the tag's
          // parsed name equals the parameter name.
          PsiElement e = tagValue.getNextSibling();
          while (e instanceof PsiWhiteSpace) e = e.getNextSibling();

          if (e != null &&
              parameterName.equals(tag.matchName)
             ) {
            type = tagValue;
          }
        } else type = tagValue;
      }

      if (type != null) {
        final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        Document document = psiDocumentManager.getDocument(type.getContainingFile());
        if (document != null) {
          // Braces are kept: an old value "{string}" with new type "number" becomes "{number}",
          // while a value without a leading brace is replaced by bare text.
          boolean optionalType = type.getText().startsWith("{");
          document.replaceString(type.getTextRange().getStartOffset(),
                                 type.getTextRange().getEndOffset(),
                                 optionalType ? "{" + myType + "}":myType
                                 );
          // Commits so the PSI tree matches the edited document text.
          PsiDocumentManager.getInstance(project).commitDocument(document);
        }
        // Only the first matching tag is rewritten.
        break;
      }
    }
  }

  @NotNull
  @Override
  public String getText() {
    return JSBundle.message(myNameKey, ((JSNamedElement)getStartElement()).getName(), myType);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getText();
  }
}
