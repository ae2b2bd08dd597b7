/*
 * Answers definition searches for methods, with each result passed to the consumer. For an
 * interface method, it finds AspectJ inter-type method declarations in the project's AspectJ
 * sources that implement it, and reports each one wrapped as a LightInterTypeMethod bound to its
 * target type. For a LightInterTypeMethod query that is abstract and declared in an interface, it
 * reports the query element itself.
 */
package com.intellij.lang.aspectj.search;

import com.intellij.lang.aspectj.augment.LightInterTypeMethod;
import com.intellij.lang.aspectj.psi.PsiInterTypeMethod;
import com.intellij.lang.aspectj.psi.util.PseudoImplLightClass;
import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.impl.java.stubs.index.JavaMethodNameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.psi.util.MethodSignature;
import com.intellij.psi.util.MethodSignatureUtil;
import com.intellij.util.Processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Runs find definition search passed to the {@link LightInterTypeMethod} and
 * {@link PsiInterTypeMethod} based implementations.
 */
public class AjDefinitionSearcher extends QueryExecutorBase<PsiElement, PsiElement> {
  public AjDefinitionSearcher() {
    // Passing true makes the base class run processQuery inside a read action, which the PSI and
    // index reads below need.
    super(true);    
  }

  @Override
  public void processQuery(@NotNull PsiElement queryParameters, @NotNull Processor<PsiElement> consumer) {
    // LightInterTypeMethod is itself a PsiMethod, as the assignment further down shows, so it must
    // be tested before the general PsiMethod branch.
    if (queryParameters instanceof LightInterTypeMethod) {
      processInterTypeMethod((LightInterTypeMethod) queryParameters, consumer);
    } else if (queryParameters instanceof PsiMethod) {
      processMethod((PsiMethod) queryParameters, consumer);
    }
  }

  private static void processMethod(PsiMethod queryParameters, Processor<PsiElement> consumer) {
    final PsiClass aClass = queryParameters.getContainingClass();
    // Only interface methods can have inter-type implementations here, so class methods and orphan
    // methods report nothing.
    if (aClass == null || !aClass.isInterface()) {
      return;
    }
    final Project project = queryParameters.getProject();
    final GlobalSearchScope scope = new AspectJSourceFilterScope(GlobalSearchScope.projectScope(project), project);
    // The index matches by name only, and the loop below filters the candidates by signature and
    // target type.
    final Collection<PsiMethod> methods = JavaMethodNameIndex.getInstance().get(queryParameters.getName(), project, scope);
    if (methods == null || methods.isEmpty()) {
      return ;
    }
    final MethodSignature sig = queryParameters.getHierarchicalMethodSignature();
    for (final PsiMethod impl : methods) {
      if (!(impl instanceof PsiInterTypeMethod)) {
        continue;
      }
      final PsiClass psiClass = impl.getContainingClass();
      // Only inter-type declarations whose containing class is a PseudoImplLightClass qualify,
      // because its delegate is the type the declaration targets.
      if (!(psiClass instanceof PseudoImplLightClass)) {
        continue;
      }
      final PsiClass iface = ((PseudoImplLightClass) psiClass).getDelegate();
      // With deep checking, the target may be the queried interface or any descendant. For
      // example, a query on I.foo() matches foo() declared on J when J extends I.
      if (InheritanceUtil.isInheritorOrSelf(iface, aClass, true)
          && MethodSignatureUtil.areSignaturesEqual(sig, impl.getHierarchicalMethodSignature())) {
        final PsiMethod wrapper = new LightInterTypeMethod((PsiInterTypeMethod) impl, iface);
        // A false return from the consumer ends the search early.
        if (!consumer.process(wrapper)) {
          break;
        }
      }
    }
  }

  private static void processInterTypeMethod(LightInterTypeMethod queryParameters, Processor<PsiElement> consumer) {
    // Non-abstract inter-type methods are already definitions, so nothing is reported for them.
    if (!queryParameters.getModifierList().hasModifierProperty(PsiModifier.ABSTRACT)) {
      return ;
    }
    final PsiClass iface = queryParameters.getContainingClass();
    if (iface == null || !iface.isInterface()) {
      return;
    }
    consumer.process(queryParameters);
  }
}
