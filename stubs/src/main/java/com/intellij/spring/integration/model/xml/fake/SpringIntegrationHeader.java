// Stand-in for the host: a message header declared in Spring Integration code.
package com.intellij.spring.integration.model.xml.fake;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface SpringIntegrationHeader extends PsiElement {
  @NotNull String getName();
}
