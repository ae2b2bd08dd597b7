/*
 * Builds JSDocDefinedElementImpl from a name, a JSType and a parent proxy whose containing file is
 * another proxy. Both proxies answer the JavaScript language, identity equals and hashCode, and a
 * text offset of 7; all else is false or null. Two elements are equal only when they have the same
 * name, the same type instance and the same parent instance. A copy keeps all three, and renaming
 * throws IncorrectOperationException.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.*;

/** A name defined only in JSDoc: equal by name and by the very same type and parent; it cannot be renamed. */
class CoreJSDocDefinedElementTest {
  /**
   * Proxies built alike are still unequal, because equals and hashCode go by identity.
   */
  private static <T> T proxy(Class<T> type, Object file) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> switch (method.getName()) {
      case "getLanguage" -> JavascriptLanguage.INSTANCE;
      case "getContainingFile" -> file;
      case "hashCode" -> System.identityHashCode(p);
      case "equals" -> p == args[0];
      case "getTextOffset" -> 7;
      // Other boolean methods answer false rather than null, since a proxy returning null for a
      // primitive boolean throws NullPointerException.
      default -> method.getReturnType() == boolean.class ? false : null;
    }));
  }

  /**
   * Gives a fresh parent on each call, inside a fresh file whose own containing file is null; two
   * calls therefore give unequal parents.
   */
  private static PsiElement parent() {
    return proxy(PsiElement.class, proxy(PsiFile.class, null));
  }

  /**
   * Gives a new type object on each call, so two results have the same text but are different
   * instances.
   */
  private static JSType number() {
    return JSNamedTypeFactory.createType("number", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
  }

  @Test
  void aCopyEqualsTheOriginalButAnEqualTypeOrAnotherParentDoesNot() {
    PsiElement parent = parent();
    JSType type = number();
    JSDocDefinedElementImpl element = new JSDocDefinedElementImpl("Foo", type, parent);

    assertEquals(element, element.copy());
    assertEquals(element.hashCode(), element.copy().hashCode());
    // A second number type made the same way is enough to break equality, so the type is compared
    // as an instance.
    assertNotEquals(element, new JSDocDefinedElementImpl("Foo", number(), parent));
    assertNotEquals(element, new JSDocDefinedElementImpl("Foo", type, parent()));
    assertNotEquals(element, new JSDocDefinedElementImpl("Bar", type, parent));
    assertEquals(7, element.getTextOffset());
    assertEquals("Foo", element.getQualifiedName());
    assertNull(element.getNamespace());
  }

  @Test
  void renamingIsRefused() {
    JSDocDefinedElementImpl element = new JSDocDefinedElementImpl("Foo", number(), parent());
    assertThrows(IncorrectOperationException.class, () -> element.setName("Bar"));
  }
}
