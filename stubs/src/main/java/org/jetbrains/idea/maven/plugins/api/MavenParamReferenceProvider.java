// Stand-in for the host: gives references inside a Maven plugin parameter of a pom.
package org.jetbrains.idea.maven.plugins.api;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.maven.dom.model.MavenDomConfiguration;

public interface MavenParamReferenceProvider {
  PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull MavenDomConfiguration domCfg,
                                                  @NotNull ProcessingContext context);
}
