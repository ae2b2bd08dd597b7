// Stand-in for the host: injects languages into host elements.
package com.intellij.lang.injection;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface MultiHostInjector {
  com.intellij.openapi.extensions.ExtensionPointName<MultiHostInjector> MULTIHOST_INJECTOR_EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.multiHostInjector");

  void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement context);

  @NotNull List<? extends Class<? extends PsiElement>> elementsToInjectIn();
}
