/*
 * Checks the static helpers of JSResolveResult using two results over identity-only proxy
 * elements: a valid one for a and one for b carrying ELEMENT_IS_NOT_ACCESSIBLE. resolve gives an
 * element only for a single valid result. resolveAny prefers a valid result, otherwise takes the
 * first, and gives null for none. toElements drops invalid results unless passed false, and treats
 * null as empty. copyWithImport keeps the element and problem key.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** How resolve results are read: a result with a problem key is not valid, and only valid ones count by default. */
class JSResolveResultTest {
  /**
   * Every method except equals and hashCode returns null, so these elements carry nothing but
   * identity.
   */
  private static <T> T element(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) ->
      method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null));
  }

  private final PsiElement a = element(PsiElement.class);
  private final PsiElement b = element(PsiElement.class);
  private final JSResolveResult valid = new JSResolveResult(a);
  /**
   * Giving a problem key is what makes this result invalid.
   */
  private final JSResolveResult invalid = new JSResolveResult(b, null, JSResolveResult.ELEMENT_IS_NOT_ACCESSIBLE);

  @Test
  void onlyASingleValidResultResolves() {
    assertSame(a, JSResolveResult.resolve(new ResolveResult[]{valid}));
    assertNull(JSResolveResult.resolve(new ResolveResult[]{invalid}));
    // Two results, even for the same element, give null.
    assertNull(JSResolveResult.resolve(new ResolveResult[]{valid, valid}));
    assertFalse(invalid.isValidResult());
    assertEquals(JSResolveResult.ELEMENT_IS_NOT_ACCESSIBLE, invalid.getResolveProblemKey());
  }

  @Test
  void resolveAnyPrefersAValidResultAndFallsBackToTheFirst() {
    assertSame(a, JSResolveResult.resolveAny(new ResolveResult[]{invalid, valid}));
    // With no valid result the first one is returned, even though it is invalid.
    assertSame(b, JSResolveResult.resolveAny(new ResolveResult[]{invalid}));
    assertNull(JSResolveResult.resolveAny(ResolveResult.EMPTY_ARRAY));
  }

  @Test
  void toElementsSkipsInvalidResultsUnlessAsked() {
    ResolveResult[] results = {invalid, valid};
    assertEquals(List.of(a), JSResolveResult.toElements(results));
    // With false every result is kept in array order, so b comes before a.
    assertEquals(List.of(b, a), JSResolveResult.toElements(results, false));
    // A null array reads as empty rather than failing.
    assertEquals(List.of(), JSResolveResult.toElements(null));
  }

  @Test
  void anImportAddedLaterKeepsTheProblem() {
    ES6ImportExportDeclarationPart specifier = element(ES6ImportExportDeclarationPart.class);
    JSResolveResult withImport = invalid.copyWithImport(specifier);
    assertSame(b, withImport.getElement());
    assertSame(specifier, withImport.getES6Import());
    assertNull(withImport.getActionScriptImport());
    assertEquals(JSResolveResult.ELEMENT_IS_NOT_ACCESSIBLE, withImport.getResolveProblemKey());
    // Copying with a null import returns the very same result rather than a new one.
    assertSame(valid, valid.copyWithImport(null));
  }
}
