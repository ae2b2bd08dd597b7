// Stand-in for the host: the REST plug-in's model of a resource method's @Path.
package com.intellij.ws.rest.model.jam;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiMethod;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RSJamPsiMethodPath {
  @NotNull PsiMethod getPsiElement();

  @Nullable PsiAnnotation getAnnotation();
}
