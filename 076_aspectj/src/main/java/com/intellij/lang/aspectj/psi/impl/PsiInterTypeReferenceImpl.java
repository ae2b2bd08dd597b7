/*
 * Represents the type named in an AspectJ inter-type declaration and resolves it to a class.
 * getReferenceElement takes the Java code reference out of the type child. getReferencedClass
 * resolves that reference once, through a cached value held in myRefCache; every read of that
 * field goes through getRefCache. processDeclarations feeds name resolution under this element in
 * a fixed order: first the target class's type parameters for a matching name, then the enclosing
 * aspect, then the containing file.
 */
package com.intellij.lang.aspectj.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.aspectj.psi.AjElementVisitor;
import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.lang.aspectj.psi.PsiInterTypeReference;
import com.intellij.lang.aspectj.psi.util.InterTypeResolveUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.ElementClassHint;
import com.intellij.psi.scope.NameHint;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiInterTypeReferenceImpl extends ASTWrapperPsiElement implements PsiInterTypeReference {

  /**
   * Created on first use by getRefCache and then kept; the cached value itself decides when to
   * recompute.
   */
  private CachedValue<PsiClass> myRefCache = null;

  public PsiInterTypeReferenceImpl(@NotNull final ASTNode astNode) {
    super(astNode);
  }

  @NotNull
  public PsiJavaCodeReferenceElement getReferenceElement() {
    final PsiTypeElement type = PsiTreeUtil.getRequiredChildOfType(this, PsiTypeElement.class);
    // For a type such as Foo[] the innermost component reference is Foo; when there is none, a
    // reference element directly under the type element is required instead.
    final PsiJavaCodeReferenceElement reference = type.getInnermostComponentReferenceElement();
    return reference != null ? reference : PsiTreeUtil.getRequiredChildOfType(type, PsiJavaCodeReferenceElement.class);
  }

  @Nullable
  public PsiClass getReferencedClass() {
    return getRefCache().getValue();
  }

  /**
   * Synchronized so that concurrent first calls share one cached value instead of each creating
   * its own.
   */
  private synchronized CachedValue<PsiClass> getRefCache() {
    if (myRefCache == null) {
      myRefCache = CachedValuesManager.getManager(getProject()).
        createCachedValue(new CachedValueProvider<PsiClass>(){
          public Result<PsiClass> compute() {
            final PsiClass value =
              ApplicationManager.getApplication().runReadAction(new Computable<PsiClass>() {
                @Override
                public PsiClass compute() {
                  return (PsiClass)getReferenceElement().resolve();
                }
              });
            // A resolved class depends on itself and on this reference. A null result depends on the global
            // modification count, so it is resolved again after any PSI change.
            return value != null
                   ? Result.create(value, value, PsiInterTypeReferenceImpl.this)
                   : Result.create(value, PsiModificationTracker.MODIFICATION_COUNT);
          }
        });
    }

    return myRefCache;
  }

  @NotNull
  public String getReferencedClassName() {
    final PsiJavaCodeReferenceElement refElement = getReferenceElement();
    final PsiElement nameElement = refElement.getReferenceNameElement();
    // A reference with no name element would break the non-null contract; the assertion reports
    // the reference itself.
    assert nameElement != null: refElement;
    return nameElement.getText();
  }

  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    final ElementClassHint classHint = processor.getHint(ElementClassHint.KEY);
    // Only class declarations are contributed here. Returning true lets processors that do not ask
    // for classes continue past this element; a missing hint means all kinds are wanted.
    if (classHint != null && !classHint.shouldProcess(ElementClassHint.DeclarationKind.CLASS)) return true;

    final NameHint nameHint = processor.getHint(NameHint.KEY);
    if (nameHint != null) {
      final String name = nameHint.getName(state);
      final Pair<Integer,PsiTypeElement> pair = InterTypeResolveUtil.findTypeReferenceByName(this, name);
      // findTypeReferenceByName pairs an index with a type element for the hinted name. Only when
      // place sits directly in that type element is the index passed on, along with the resolved
      // class.
      if (pair != null && pair.second.equals(place.getParent())) {
        final PsiClass clazz = getReferencedClass();
        if (clazz != null) {
          // A false result means the processor asked to stop, so the search ends here.
          if (!InterTypeResolveUtil.resolveToClassTypeParameter(clazz, pair.first, processor, state, name)) return false;
        }
      }
    }

    final PsiAspect psiAspect = getAspect();
    if (psiAspect != null) {
      // The aspect holding the declaration is searched before the file, so its declarations are
      // offered first.
      if (!psiAspect.processDeclarations(processor, state, lastParent, place)) return false;
    }

    // The file's own result is ignored and false is returned every time, so the upward walk never
    // goes past this element.
    getContainingFile().processDeclarations(processor, state, lastParent, place);
    return false;
  }

  @Nullable
  private PsiAspect getAspect() {
    // The grandparent is tested: an aspect is returned only when this element's parent sits
    // directly inside one.
    final PsiElement declaration = getParent();
    if (declaration != null) {
      final PsiElement aspect = declaration.getParent();
      if (aspect instanceof PsiAspect) return ((PsiAspect)aspect);
    }
    return null;
  }

  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof AjElementVisitor) {
      ((AjElementVisitor)visitor).visitInterTypeReference(this);
    } else {
      super.accept(visitor);
    }
  }

  public String toString() {
    return "PsiInterTypeReference:" + getText().trim();
  }
}
