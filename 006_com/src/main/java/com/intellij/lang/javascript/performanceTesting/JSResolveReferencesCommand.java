/*
 * Supplies the resolve step for the references the base command handles. Project, text and line
 * pass unchanged to the base class.
 */
package com.intellij.lang.javascript.performanceTesting;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.project.Project;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;

/** Resolves each reference with the program's own resolver. */
public class JSResolveReferencesCommand extends JSResolveReferencesCommandBase {
  public JSResolveReferencesCommand(@NotNull Project project, @NotNull String text, int line) {
    super(project, text, line);
  }

  @Override
  protected ResolveResult @NotNull [] getResolveResults(@NotNull JSReferenceExpression node) {
    // The false argument is the incompleteCode flag of multiResolve, so it asks for ordinary
    // resolve results rather than variants for unfinished code.
    return node.multiResolve(false);
  }
}
