// Stand-in for the host: a Ruby element that holds statements.
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl.controlStructures.blocks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

import java.util.List;

public interface RStatementsProvider {
  @NotNull List<RPsiElement> findStatements();
}
