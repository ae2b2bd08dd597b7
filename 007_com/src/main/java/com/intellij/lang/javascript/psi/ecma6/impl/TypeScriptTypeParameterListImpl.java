/*
 * PSI for a type-parameter list that makes each parameter visible to resolution. getTypeParameters
 * collects the direct TypeScriptTypeParameter children in source order. processDeclarations hands
 * them to the processor one at a time.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

/** The node of TypeScriptTypeParameterList in the JavaScript tree. */
public class TypeScriptTypeParameterListImpl extends JSElementImpl implements TypeScriptTypeParameterList {
  public TypeScriptTypeParameterListImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public TypeScriptTypeParameter[] getTypeParameters() {
    // Direct children only, in source order; a list with no parameters gives an empty array, not
    // null.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, TypeScriptTypeParameter.class).toArray(new TypeScriptTypeParameter[0]);
  }

  /** Offers each type parameter as a declaration. */
  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement place) {
    for (TypeScriptTypeParameter parameter : getTypeParameters()) {
      // A false from the processor stops the walk, and false is passed up. lastParent and place
      // are ignored, so every parameter is offered wherever the lookup starts.
      if (!processor.execute(parameter, state)) return false;
    }
    return true;
  }
}
