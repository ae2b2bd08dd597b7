/*
 * Offers the parameter names of the function that a JSDoc param reference documents as completion
 * variants.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocParamReference;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;

public class JSDocParamReferenceCompletion {
  public static Iterable<LookupElement> getVariants(final JSDocParamReference reference) {
    final PsiElement elt = reference.getElement();
    // The element is mapped back to its original before the parameter list is searched, because
    // completion runs on a copy of the file.
    final JSParameterList parameterList = JSDocParamReference.findParameterList(CompletionUtilCoreImpl.getOriginalElement(elt));

    if (parameterList != null) {
      final JSParameter[] parameters = parameterList.getParameters_2();
      return ContainerUtil.map(parameters,
                 new Function<JSParameter, LookupElement>() {
                   public LookupElement fun(final JSParameter parameter) {
                     // Each parameter becomes a prioritized lookup item named after it, with
                     // priority 7.
                     return JSLookupUtilImpl.createPrioritizedLookupItem(parameter, parameter.getName(), 7, false, true);
                   }
                 });
    }
    // When no parameter list is found, no variants are offered.
    return Collections.emptyList();
  }
}
