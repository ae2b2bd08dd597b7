// Stand-in for the host: the REST plug-in's reference to a {name} template parameter of a @Path value.
package com.intellij.ws.rest.references;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.Nullable;

public interface RestPathReference extends PsiReference {
  @Nullable String getName();
}
