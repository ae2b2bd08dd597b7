package com.intellij.spring.integration.injection.el;

import com.intellij.psi.PsiElement;

/**
 * The implicit {@code headers} variable of Spring Integration EL expressions; header-name
 * references are offered only for keys of this variable.
 */
public class HeadersVariable implements PsiElement {
  public String getName() {
    return "headers";
  }
}
