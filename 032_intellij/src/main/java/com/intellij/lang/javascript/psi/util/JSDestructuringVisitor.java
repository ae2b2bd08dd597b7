package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Walks destructuring patterns down to the names they bind: a parameter list's children, a
 * pattern's target, the values of an object pattern's properties and the elements of an array
 * pattern. Default values and other expressions are not entered, so names bound inside them (such
 * as the parameters of a function given as a default) are not reached.
 */
public class JSDestructuringVisitor extends JSElementVisitor {
  @Override
  public void visitJSParameterList(@NotNull JSParameterList node) {
    for (PsiElement child : node.getChildren()) {
      child.accept(this);
    }
  }

  @Override
  public void visitJSDestructuringElement(@NotNull JSDestructuringElement node) {
    JSDestructuringContainer target = node.getTarget();
    if (target != null) target.accept(this);
  }

  @Override
  public void visitJSDestructuringObject(@NotNull JSDestructuringObject node) {
    for (JSDestructuringProperty property : node.getProperties()) {
      JSInitializerOwner element = property.getDestructuringElement();
      if (element != null) element.accept(this);
    }
  }

  @Override
  public void visitJSDestructuringArray(@NotNull JSDestructuringArray node) {
    for (JSInitializerOwner element : node.getElements()) {
      element.accept(this);
    }
    JSDestructuringArrayRestElement rest = node.getRestElement();
    if (rest != null) {
      JSVariable variable = rest.getVariable();
      if (variable != null) variable.accept(this);
      JSDestructuringElement pattern = rest.getPattern();
      if (pattern != null) pattern.accept(this);
    }
  }
}
