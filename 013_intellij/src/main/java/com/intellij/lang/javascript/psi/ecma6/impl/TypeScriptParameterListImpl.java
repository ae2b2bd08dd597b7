package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/** The parameter list of a TypeScript function, whose first parameter may be a declared `this`. */
public class TypeScriptParameterListImpl extends JSElementImpl implements JSParameterList {
  public TypeScriptParameterListImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSParameter[] getParameters() {
    JSParameter[] raw = getRawParameters();
    return raw.length > 0 && "this".equals(raw[0].getName()) ? Arrays.copyOfRange(raw, 1, raw.length) : raw;
  }

  /** The parameters as written, a leading `this` parameter included. */
  public JSParameter @NotNull [] getRawParameters() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JSParameter.class).toArray(new JSParameter[0]);
  }
}
