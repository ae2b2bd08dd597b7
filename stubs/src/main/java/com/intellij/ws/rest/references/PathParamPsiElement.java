// Stand-in for the host: the REST plug-in's element for a {name} template parameter of a @Path value.
package com.intellij.ws.rest.references;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface PathParamPsiElement extends PsiElement {
  @Nullable String getName();
}
