/*
 * Offers a class name derived from the file's name when completion is invoked on the name
 * identifier of a named class declaration, adding it at a lowered priority.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class JSTypeNameByFileNameCompletionContributor extends CompletionContributor {
  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    JSReferenceExpression expression =
      ObjectUtils.tryCast(parameters.getPosition().getParent(), JSReferenceExpression.class);
    PsiElement parent = expression == null ? null : expression.getParent();
    // The completion position must sit in a reference expression that is the name identifier of a
    // JSClass. Class expressions are excluded.
    if (parent instanceof JSClass &&
        !(parent instanceof JSClassExpression) &&
        parent instanceof com.intellij.psi.PsiNameIdentifierOwner && ((com.intellij.psi.PsiNameIdentifierOwner)parent).getNameIdentifier() == expression) {

      PsiFile containingFile = expression.getContainingFile();
      // An element that is both a JSVariable and a class nested inside another class gets no
      // suggestion.
      if (parent instanceof JSVariable && JSResolveUtil.findParent(parent) instanceof JSClass) {
        return;
      }
      // The original file is used because completion works on a copy. A file without a virtual
      // file gets no suggestion.
      VirtualFile file = containingFile.getOriginalFile().getVirtualFile();
      if (file == null) {
        return;
      }
      String newName = JSNameSuggestionsUtil.fileNameToElementName((JSNamedElement)parent, file.getName());
      if (newName != null) {
        // Priority -1 places the suggestion below items with default priority 0.
        result.addElement(PrioritizedLookupElement.withPriority(LookupElementBuilder.create(newName), -1));
      }
    }
  }
}
