package com.intellij.lang.javascript.frameworks.jsx;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Set;

/** How one JSX flavour resolves tags to components; the first registered implementation applicable to a tag answers. */
public interface JSXImplementation {
  ExtensionPointName<JSXImplementation> EP_NAME = ExtensionPointName.create("JavaScript.jsxImplementation");

  @NotNull JSXComponent resolveComponent(@NotNull XmlTag context);

  @NotNull PsiElement getContext(@NotNull PsiElement localOrImported);

  @NotNull Set<VirtualFile> getLibraries();

  @NotNull Collection<PsiElement> resolveCall(@NotNull JSCallExpression result);

  boolean isApplicable(@NotNull PsiElement psiElement);

  @NotNull JSType getJsxChildInstance(@NotNull PsiElement scopeElement, @NotNull String name);

  /** The component the tag names, resolved by the applicable implementation; a component without props when none applies. */
  static @NotNull JSXComponent getComponent(@NotNull XmlTag tag) {
    for (JSXImplementation implementation : EP_NAME.getExtensionList()) {
      if (implementation.isApplicable(tag)) return implementation.resolveComponent(tag);
    }
    return () -> null;
  }
}
