package com.intellij.lang.javascript.flow;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Go to declaration answered by the Flow server of the element's file.
 */
public final class FlowJSGoToDeclaration {
  private FlowJSGoToDeclaration() {
  }

  /** The declaration the Flow server gives for the element; null without an element, a server or an answer. */
  @Nullable
  public static PsiElement getGotoDeclarationTarget(@Nullable PsiElement element, @NotNull Document document) {
    if (element == null) return null;
    final FlowJSServerService service = FlowJSServerManager.getService(element.getContainingFile());
    return service == null ? null : service.getDefinitionOfElement(document, element);
  }
}
