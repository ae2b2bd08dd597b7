// Stand-in for the host: the Ruby plug-in's point for names and descriptions of Ruby elements.
package org.jetbrains.plugins.ruby.ruby.lang;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RubyElementNameAndDescriptionProvider {
  ExtensionPointName<RubyElementNameAndDescriptionProvider> EP_NAME = ExtensionPointName.create("org.jetbrains.plugins.ruby.elementNameAndDescriptionProvider");

  @Nullable String getPresentableName(PsiElement element);

  void appendVisibilityAndLocation(PsiElement targetElement, StringBuilder builder, boolean useHtmlLayout);

  @Nullable String getType(@NotNull PsiElement psiElement);
}
