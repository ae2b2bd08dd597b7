/*
 * Checks that the payload type resolved for an element whose parent is a plain element, not an
 * integration element, falls back to java.lang.Object.
 */
package com.intellij.spring.integration.injection.el;

import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PayloadTypeProviderTest {
  @Test
  void payloadOutsideAnIntegrationElementIsAnObject() {
    PsiElement parent = new PsiElement() { };
    PsiElement context = new PsiElement() {
      @Override
      public PsiElement getParent() {
        return parent;
      }
    };
    assertEquals("java.lang.Object", PayloadTypeProvider.resolvePayloadType(context));
  }
}
