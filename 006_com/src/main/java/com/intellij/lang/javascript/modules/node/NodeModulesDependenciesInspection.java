/*
 * Reports missing Node.js module dependencies in JavaScript code by giving each inspection pass a
 * NodeModulesVisitor that records problems in the given holder.
 */
package com.intellij.lang.javascript.modules.node;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class NodeModulesDependenciesInspection extends JSInspection {
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    return new NodeModulesVisitor(holder);
  }
}
