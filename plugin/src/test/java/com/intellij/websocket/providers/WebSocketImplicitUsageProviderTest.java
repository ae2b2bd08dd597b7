/*
 * Checks that the WebSocket implicit-usage provider, taken from its extension point, never reports
 * usage, reads or writes for two elements: an @OnMessage-annotated method outside any module, and
 * a plain element.
 */
package com.intellij.websocket.providers;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class WebSocketImplicitUsageProviderTest {
  /**
   * Fetches the registered provider from the extension point on each call; findExtensionOrFail
   * throws if it is not registered.
   */
  private static ImplicitUsageProvider provider() {
    return ImplicitUsageProvider.EP_NAME.findExtensionOrFail(WebSocketImplicitUsageProvider.class);
  }

  @Test
  void annotatedMethodOutsideAnyModuleIsNotImplicitlyUsed() {
    PsiAnnotation onMessage = new PsiAnnotation() {
      @Override
      public String getQualifiedName() {
        return "javax.websocket.OnMessage";
      }
    };
    PsiModifierList list = new PsiModifierList() {
      @Override
      public PsiAnnotation[] getAnnotations() {
        return new PsiAnnotation[]{onMessage};
      }
    };
    PsiModifierListOwner method = new PsiModifierListOwner() {
      @Override
      public PsiModifierList getModifierList() {
        return list;
      }
    };
    // The stand-in host puts no element in a module, so even an @OnMessage method is not used.
    assertFalse(provider().isImplicitUsage(method));
    assertFalse(provider().isImplicitRead(method));
    assertFalse(provider().isImplicitWrite(method));
  }

  @Test
  void elementWithoutModifiersIsNeverImplicitlyUsed() {
    // An element that is no modifier-list owner has no annotations to look at, so it is not
    // reported as implicitly used.
    assertFalse(provider().isImplicitUsage(new PsiElement() { }));
  }
}
