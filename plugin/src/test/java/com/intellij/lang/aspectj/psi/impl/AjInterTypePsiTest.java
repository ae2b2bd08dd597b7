/*
 * Checks two PSI classes for AspectJ inter-type declarations. The "declare @type" annotation
 * yields a single target type only when its pointcut is a reference resolving to a class. It
 * reports itself to AspectJ visitors through their own visit method and to plain visitors through
 * visitElement. The inter-type reference resolves its class through its Java code reference and
 * names itself by its trimmed text. During declaration processing it walks up to the containing
 * file and then stops.
 */
package com.intellij.lang.aspectj.psi.impl;

import com.intellij.aop.psi.AopReferenceExpression;
import com.intellij.aop.psi.PsiPointcutExpression;
import com.intellij.aop.psi.PsiPointcutReferenceExpression;
import com.intellij.lang.ASTNode;
import com.intellij.lang.aspectj.psi.AjElementVisitor;
import com.intellij.lang.aspectj.psi.PsiInterTypeTypeAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.ElementClassHint;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.openapi.util.Key;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Inter-type PSI: the type an ITD targets and the single type a "declare @type" pointcut names. */
class AjInterTypePsiTest {
  /**
   * The text is padded with spaces, which shows that toString trims it.
   */
  private static final ASTNode NODE = new ASTNode() {
    @Override public IElementType getElementType() { return null; }
    @Override public String getText() { return " Account "; }
  };
  private static final PsiClass ACCOUNT = new PsiClass() { };

  /**
   * Overrides only the pointcut, so getSingleType is checked apart from parsing.
   */
  private static PsiInterTypeTypeAnnotationImpl annotation(PsiPointcutExpression pointcut) {
    return new PsiInterTypeTypeAnnotationImpl(NODE) {
      @Override public PsiPointcutExpression getPointcutExpression() { return pointcut; }
    };
  }

  /**
   * Builds a pointcut reference whose inner reference resolves to the given target.
   */
  private static PsiPointcutReferenceExpression referenceTo(PsiElement target) {
    AopReferenceExpression reference = () -> target;
    return () -> reference;
  }

  @Test
  void declareTypeAnnotationNamesASingleTypeOnlyThroughAClassReference() {
    assertSame(ACCOUNT, annotation(referenceTo(ACCOUNT)).getSingleType());
    // The answer is null unless each step holds: a pointcut exists, it is a reference, and its
    // target is a PsiClass.
    assertNull(annotation(referenceTo(new PsiElement() { })).getSingleType());
    assertNull(annotation(new PsiPointcutExpression() { }).getSingleType());
    assertNull(annotation(null).getSingleType());
  }

  @Test
  void everyVisitorSeesTheAnnotationItself() {
    List<PsiElement> seen = new ArrayList<>();
    PsiInterTypeTypeAnnotationImpl annotation = annotation(null);
    // Each visitor must be called exactly once, with the annotation itself.
    annotation.accept(new AjElementVisitor() {
      @Override public void visitInterTypeTypeAnnotation(PsiInterTypeTypeAnnotation a) { seen.add(a); }
    });
    assertEquals(List.of(annotation), seen);
    seen.clear();
    annotation.accept(new PsiElementVisitor() {
      @Override public void visitElement(PsiElement element) { seen.add(element); }
    });
    assertEquals(List.of(annotation), seen);
  }

  @Test
  void referenceResolvesItsClassAndEndsTheDeclarationWalk() {
    List<PsiElement> fileWalked = new ArrayList<>();
    PsiFile file = new PsiFile() {
      @Override
      public boolean processDeclarations(PsiScopeProcessor processor, ResolveState state, PsiElement lastParent, PsiElement place) {
        fileWalked.add(this);
        return true;
      }
    };
    PsiJavaCodeReferenceElement typeReference = new PsiJavaCodeReferenceElement() {
      @Override public PsiElement resolve() { return ACCOUNT; }
    };
    // With no parent, the declaration walk goes straight to the containing file.
    PsiInterTypeReferenceImpl reference = new PsiInterTypeReferenceImpl(NODE) {
      @Override public PsiJavaCodeReferenceElement getReferenceElement() { return typeReference; }
      @Override public PsiElement getParent() { return null; }
      @Override public PsiFile getContainingFile() { return file; }
    };
    assertSame(ACCOUNT, reference.getReferencedClass());
    assertEquals("PsiInterTypeReference:Account", reference.toString());

    PsiScopeProcessor noHint = (element, state) -> true;
    // The file's processDeclarations returns true, yet the reference returns false, ending the
    // walk after the file has been visited once.
    assertFalse(reference.processDeclarations(noHint, ResolveState.initial(), null, reference));
    assertEquals(List.of(file), fileWalked);

    // Second run: a processor asking only for classes gets the same result, and the file is walked
    // again.
    ElementClassHint classes = kind -> kind == ElementClassHint.DeclarationKind.CLASS;
    PsiScopeProcessor wantsClasses = new PsiScopeProcessor() {
      @Override public boolean execute(PsiElement element, ResolveState state) { return true; }
      @SuppressWarnings("unchecked")
      @Override public <T> T getHint(Key<T> key) { return key == ElementClassHint.KEY ? (T)classes : null; }
    };
    assertFalse(reference.processDeclarations(wantsClasses, ResolveState.initial(), null, reference));
    assertEquals(List.of(file, file), fileWalked);
  }
}
