package com.intellij.lang.javascript.frameworks.modules.resolver;

import com.intellij.lang.javascript.config.JSImportResolveContext;
import com.intellij.lang.javascript.modules.JSFileResolveRootsProvider;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;

/**
 * Resolve context of a module path reference: the import resolve settings plus the extensions tried
 * on a bare file name, the weight of the references made and the completion filter. It is its own
 * roots provider.
 */
public interface JSFileReferenceContext extends JSImportResolveContext, JSFileResolveRootsProvider {
  String @NotNull [] getImplicitExtensions();

  int getReferencesWeight();

  @NotNull
  Condition<? super PsiFileSystemItem> getReferenceCompletionFilter();

  @Override
  default @NotNull JSFileResolveRootsProvider getRootsProvider() {
    return this;
  }
}
