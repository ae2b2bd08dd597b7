/*
 * Checks that the AspectJ member augmenter is registered with the PSI augment point and that it
 * gives no members where no inter-type declaration applies. Methods and fields are asked for on a
 * class named App with nothing indexed, and methods on an element that is not a class.
 */
package com.intellij.lang.aspectj.augment;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.augment.PsiAugmentProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Members introduced by aspects: the provider joins the host's augment point and adds nothing where no aspect is. */
class AjPsiAugmentProviderTest {
  /**
   * Taken from the extension point, so a missing registration fails here.
   */
  private final PsiAugmentProvider provider = PsiAugmentProvider.EP_NAME.findExtensionOrFail(AjPsiAugmentProvider.class);

  @Test
  void onlyClassesWithInterTypeDeclarationsAreAugmented() {
    // A class with only a name, which nothing indexed declares members for.
    PsiClass aClass = new PsiClass() {
      @Override
      public String getName() {
        return "App";
      }
    };
    assertTrue(provider.getAugments(aClass, PsiMethod.class).isEmpty(), "no inter-type declarations are indexed");
    assertTrue(provider.getAugments(aClass, PsiField.class).isEmpty());
    // An element that is not a class gets no augments of any kind asked for.
    assertTrue(provider.getAugments(new PsiElement() { }, PsiMethod.class).isEmpty(), "not a class");
  }
}
