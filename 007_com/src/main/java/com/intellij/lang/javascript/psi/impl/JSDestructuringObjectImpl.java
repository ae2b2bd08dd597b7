/*
 * Lists the properties of an object pattern in the order they appear as direct children.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

/** The node of JSDestructuringObject in the JavaScript tree. */
public class JSDestructuringObjectImpl extends JSElementImpl implements JSDestructuringObject {
  public JSDestructuringObjectImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSDestructuringProperty[] getProperties() {
    JSDestructuringProperty[] properties = PsiTreeUtil.getChildrenOfType(this, JSDestructuringProperty.class);
    // PsiTreeUtil.getChildrenOfType yields null when no child matches, as for an empty pattern {},
    // so this returns an empty array and callers need no null check.
    return properties == null ? new JSDestructuringProperty[0] : properties;
  }
}
