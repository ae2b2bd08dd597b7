/*
 * Visitor over Slim PSI whose attribute hook forwards to the generic element visit.
 */
package org.jetbrains.plugins.slim.psi;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.plugins.slim.psi.impl.SlimAttributeImpl;

/**
 * Visitor of Slim PSI elements.
 */
public class SlimVisitor extends PsiElementVisitor {
  public void visitSlimAttribute(SlimAttributeImpl attribute) {
    // Because of this forwarding, a visitor that overrides only visitElement still reaches
    // attributes.
    visitElement(attribute);
  }
}
