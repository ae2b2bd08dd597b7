package com.intellij.lang.actionscript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSVariableBaseImpl;
import com.intellij.lang.javascript.psi.stubs.JSVariableStubBase;
import org.jetbrains.annotations.NotNull;

/**
 * The base of ActionScript variables.
 */
public abstract class ActionScriptVariableImpl extends JSVariableBaseImpl<JSVariableStubBase<?>> {
  protected ActionScriptVariableImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** Whether the variable's qualified name carries more than its plain name, as one declared in a package does. */
  public boolean hasQualifiedName() {
    final String qualifiedName = getQualifiedName();
    return qualifiedName != null && !qualifiedName.equals(getName());
  }
}
