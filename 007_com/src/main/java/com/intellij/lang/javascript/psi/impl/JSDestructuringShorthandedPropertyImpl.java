package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import org.jetbrains.annotations.NotNull;

/** A property of an object pattern written by its name alone, {@code a} in {@code {a}}. */
public class JSDestructuringShorthandedPropertyImpl extends JSDestructuringPropertyImpl implements JSDestructuringShorthandedProperty {
  public JSDestructuringShorthandedPropertyImpl(@NotNull ASTNode node) {
    super(node);
  }
}
