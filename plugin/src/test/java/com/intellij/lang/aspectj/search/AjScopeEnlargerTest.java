/*
 * Checks the AjScopeEnlarger registered as a use scope enlarger extension. A private member of a
 * named class, a type parameter with no owner and a public member each get no additional scope
 * here, where no files with inter-type declarations are set up.
 */
package com.intellij.lang.aspectj.search;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiTypeParameterListOwner;
import com.intellij.psi.search.UseScopeEnlarger;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Only class type parameters and private members are enlarged, and only to files with inter-type declarations. */
class AjScopeEnlargerTest {
  /**
   * Takes the first registered UseScopeEnlarger that is an AjScopeEnlarger and throws
   * NoSuchElementException if none is registered.
   */
  private static UseScopeEnlarger enlarger() {
    return UseScopeEnlarger.EP_NAME.getExtensionList().stream()
      .filter(AjScopeEnlarger.class::isInstance).findFirst().orElseThrow();
  }

  @Test
  void elementsWithoutInterTypeFilesGetNoExtraScope() {
    PsiClass target = new PsiClass() {
      @Override public String getName() { return "Account"; }
    };
    PsiMember privateMember = new PsiMember() {
      @Override public boolean hasModifierProperty(String name) { return PsiModifier.PRIVATE.equals(name); }
      @Override public PsiClass getContainingClass() { return target; }
    };
    // Its owner is null, so it belongs to no class.
    PsiTypeParameter methodTypeParameter = new PsiTypeParameter() {
      @Override public PsiTypeParameterListOwner getOwner() { return null; }
    };
    PsiMember publicMember = new PsiMember() { };

    UseScopeEnlarger enlarger = enlarger();
    // null from getAdditionalUseScope means no extra scope for that element, for all three kinds.
    assertNull(enlarger.getAdditionalUseScope(privateMember));
    assertNull(enlarger.getAdditionalUseScope(methodTypeParameter));
    assertNull(enlarger.getAdditionalUseScope(publicMember));
  }
}
