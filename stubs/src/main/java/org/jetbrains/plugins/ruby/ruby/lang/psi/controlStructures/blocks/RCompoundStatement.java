// Stand-in for the host: a sequence of Ruby statements.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.blocks;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RCompoundStatement extends RPsiElement {
  default @org.jetbrains.annotations.NotNull java.util.List<RPsiElement> getStatements() {
    return java.util.List.of();
  }
}
