// Stand-in for the host: the |a, b| variables of a Ruby block.
package org.jetbrains.plugins.ruby.ruby.lang.psi.iterators;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RIdentifier;

import java.util.List;

public interface RBlockVariables extends RPsiElement {
  @NotNull List<RIdentifier> getVariables();
}
