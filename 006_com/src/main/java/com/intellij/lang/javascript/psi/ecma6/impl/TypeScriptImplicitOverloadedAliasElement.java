package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;

/**
 * A name that stands for an overloaded declaration without declaring it again; resolving and
 * overload choosing look through it to the declaration it stands for.
 */
public interface TypeScriptImplicitOverloadedAliasElement extends PsiElement {
  @NotNull PsiElement getBackingElement();

  /** The results with each alias replaced by the declaration it stands for; other results stay as they are. */
  static ResolveResult @NotNull [] unwrapElements(ResolveResult @NotNull [] results) {
    ResolveResult[] unwrapped = results.clone();
    for (int i = 0; i < unwrapped.length; i++) {
      if (unwrapped[i].getElement() instanceof TypeScriptImplicitOverloadedAliasElement alias) {
        unwrapped[i] = new JSResolveResult(alias.getBackingElement());
      }
    }
    return unwrapped;
  }
}
