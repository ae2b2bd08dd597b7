// Stand-in for the host: the Spring plug-in's EL context (beans and variables) of a SpEL host.
package com.intellij.spring.el.contextProviders;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.jsp.el.ELContextProvider;
import org.jetbrains.annotations.NotNull;

public class SpringElContextProvider implements ELContextProvider {
  public SpringElContextProvider(@NotNull PsiElement host) {
  }
}
