// Stand-in for the host: the URL-path support's per-framework rules (path context of a declaration and the path parser).
package com.intellij.microservices.url;

import com.intellij.microservices.url.references.UrlPathContext;
import com.intellij.microservices.url.references.UrlPksParser;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class FrameworkUrlPathSpecification {
  public abstract @NotNull UrlPathContext getUrlPathContext(@NotNull PsiElement declaration);

  public abstract @NotNull UrlPksParser getParser();
}
