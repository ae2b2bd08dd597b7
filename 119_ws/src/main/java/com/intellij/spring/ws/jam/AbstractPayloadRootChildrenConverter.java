package com.intellij.spring.ws.jam;

import com.intellij.jam.JamSimpleReferenceConverter;
import com.intellij.jam.JamStringAttributeElement;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Base of converters of attributes whose values name schema elements under a PayloadRoot: the
 * value stays a string, and the payload root is the one of the method carrying the annotation.
 */
public abstract class AbstractPayloadRootChildrenConverter extends JamSimpleReferenceConverter<String> {
  @Override
  public String fromString(@Nullable String s, JamStringAttributeElement<String> context) {
    return s;
  }

  @Nullable
  protected SpringWebServicePayloadRoot getPayLoadRoot(JamStringAttributeElement<String> context) {
    final PsiAnnotation annotation = context.getParentAnnotationElement().getPsiElement();
    final PsiMethod method = PsiTreeUtil.getParentOfType(annotation, PsiMethod.class);
    return method == null ? null : SpringWebServicePayloadRoot.METHOD_META.getJamElement(method);
  }
}
