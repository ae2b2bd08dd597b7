/*
 * Resolves a named argument in a mixin call to the matching parameter declaration of each mixin
 * that the call resolves to. findResolvingMixin collects the results of every mixin reference on
 * the enclosing invocation. multiResolve then scans each resolved LESSMixin's parameters for one
 * named like this variable and returns its declaration. multiResolve is overridden, so this path
 * skips the parent's cached resolving, while range, rename and equality are inherited.
 */
package org.jetbrains.plugins.less.references;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.less.psi.LESSMixin;
import org.jetbrains.plugins.less.psi.LESSMixinInvocation;
import org.jetbrains.plugins.less.psi.LESSVariableDeclaration;
import org.jetbrains.plugins.less.psi.LessParameter;
import org.jetbrains.plugins.less.psi.impl.LESSVariableImpl;

public class LessNamedArgumentReference extends LESSVariableReference {
  public LessNamedArgumentReference(LESSVariableImpl lessVariable) {
    super(lessVariable);
  }

  @NotNull
  private Collection<ResolveResult> findResolvingMixin() {
    // Without an enclosing invocation there is nothing to search, and the empty result leads to an
    // empty resolve.
    LESSMixinInvocation mixinInvocation = PsiTreeUtil.getParentOfType(myElement, LESSMixinInvocation.class);
    if (mixinInvocation != null) {
      Collection<ResolveResult> result = ContainerUtil.newArrayList();
      for (PsiReference reference : mixinInvocation.getReferences()) {
        if (reference instanceof LESSMixinReference) {
          // Results are gathered from every mixin reference on the invocation, with incompleteCode
          // false, in the order that reference returns them.
          Collections.addAll(result, ((LESSMixinReference)reference).multiResolve(false));
        }
      }
      return result;
    }
    
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    Collection<ResolveResult> mixins = findResolvingMixin();
    if (mixins.isEmpty()) return ResolveResult.EMPTY_ARRAY;

    Collection<ResolveResult> result = ContainerUtil.newArrayList();
    for (ResolveResult mixinResolveResult : mixins) {
      PsiElement mixin = mixinResolveResult.getElement();
      // Resolved elements that are not LESSMixin, such as other reference targets, contribute
      // nothing.
      if (mixin instanceof LESSMixin) {
        for (LessParameter parameter : ((LESSMixin)mixin).getParameters()) {
          if (myElement.getName().equals(parameter.getName())) {
            LESSVariableDeclaration variableDeclaration = parameter.getVariableDeclaration();
            if (variableDeclaration != null) {
              // The mixin's validity flag is carried over, so a mixin found only by name yields a
              // name-only argument result.
              result.add(new PsiElementResolveResult(variableDeclaration, mixinResolveResult.isValidResult()));
              // Only the first matching parameter that has a declaration is taken per mixin; a
              // matching parameter without one lets the scan continue.
              break;
            }
          }
        }
      }
    }

    ResolveResult[] results = result.toArray(new ResolveResult[result.size()]);
    return results;
  }
}
