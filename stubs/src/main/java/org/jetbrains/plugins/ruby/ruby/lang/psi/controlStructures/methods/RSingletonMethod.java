// Stand-in for the host: a Ruby singleton method definition (def self.name / def obj.name).
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface RSingletonMethod extends RMethod {
  /** The object before the dot. */
  @Nullable PsiElement getClassObject();
}
