/*
 * Checks AjPsiUtil against PSI objects made from anonymous classes that override only what each
 * case reads. isAspect is tried on aspect declarations, annotated classes, other elements and
 * null. getContainingClass is tried on inter-type declarations aimed at a class, an interface or
 * nothing. getChildrenOfType is tried on a small parent, child and sibling chain.
 */
package com.intellij.lang.aspectj.psi.util;

import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.lang.aspectj.psi.PsiInterTypeDeclaration;
import com.intellij.lang.aspectj.psi.PsiInterTypeReference;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiModifierList;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** AspectJ PSI helpers: what an aspect is, and which class an inter-type declaration belongs to. */
class AjPsiUtilTest {
  /**
   * A class whose modifier list holds exactly one annotation with the given qualified name.
   */
  private static PsiClass annotatedClass(String annotation) {
    PsiModifierList modifiers = new PsiModifierList() {
      @Override
      public PsiAnnotation[] getAnnotations() {
        return new PsiAnnotation[]{new PsiAnnotation() {
          @Override
          public String getQualifiedName() {
            return annotation;
          }
        }};
      }
    };
    return new PsiClass() {
      @Override
      public PsiModifierList getModifierList() {
        return modifiers;
      }
    };
  }

  @Test
  void aspectsAreAspectDeclarationsOrClassesAnnotatedAsAspects() {
    assertTrue(AjPsiUtil.isAspect(new PsiAspect() { }));
    // Only the annotation org.aspectj.lang.annotation.Aspect makes a plain class an aspect;
    // Pointcut from the same package does not, and null input gives false rather than an
    // exception.
    assertTrue(AjPsiUtil.isAspect(annotatedClass("org.aspectj.lang.annotation.Aspect")));
    assertFalse(AjPsiUtil.isAspect(annotatedClass("org.aspectj.lang.annotation.Pointcut")));
    assertFalse(AjPsiUtil.isAspect(new PsiElement() { }));
    assertFalse(AjPsiUtil.isAspect(null));
  }

  /**
   * Two nested lambdas whose innermost result is the target class, which may be null.
   */
  private static PsiInterTypeDeclaration declarationOn(PsiClass target) {
    return () -> () -> target;
  }

  @Test
  void membersAimedAtAnInterfaceBelongToItsPseudoImplementation() {
    PsiClass aClass = new PsiClass() {
      @Override
      public String getName() {
        return "Service";
      }
    };
    PsiClass anInterface = new PsiClass() {
      @Override
      public String getName() {
        return "Api";
      }

      @Override
      public boolean isInterface() {
        return true;
      }
    };
    // A class target comes back as the same object. An interface target is replaced by a
    // PseudoImplLightClass that keeps the name "Api" but is not an interface. A null target gives
    // null.
    assertSame(aClass, AjPsiUtil.getContainingClass(declarationOn(aClass)));
    PsiClass pseudo = AjPsiUtil.getContainingClass(declarationOn(anInterface));
    assertInstanceOf(PseudoImplLightClass.class, pseudo);
    assertEquals("Api", pseudo.getName());
    assertFalse(pseudo.isInterface());
    assertNull(AjPsiUtil.getContainingClass(declarationOn(null)));
  }

  @Test
  void childrenOfTypeAreDirectChildrenOnly() {
    PsiClass grandChild = new PsiClass() { };
    PsiElement other = new PsiElement() { };
    PsiClass child = new PsiClass() {
      @Override public PsiElement getFirstChild() { return grandChild; }
      @Override public PsiElement getNextSibling() { return other; }
    };
    PsiElement parent = new PsiElement() {
      @Override public PsiElement getFirstChild() { return child; }
    };
    // grandChild lies below child and is not collected, and other follows child as a sibling but
    // is no PsiClass, so the result is child alone.
    assertEquals(List.of(child), AjPsiUtil.getChildrenOfType(parent, PsiClass.class));
  }
}
