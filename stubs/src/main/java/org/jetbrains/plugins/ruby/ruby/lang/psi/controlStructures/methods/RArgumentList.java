// Stand-in for the host: the parameter list of a Ruby method or block.
package org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RArgumentList extends RPsiElement {
  @NotNull List<ArgumentInfo> getArgumentInfos();
}
