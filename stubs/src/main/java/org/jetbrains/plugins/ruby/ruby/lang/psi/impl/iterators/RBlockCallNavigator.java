// Stand-in for the host: finds the block call whose block declares a parameter list.
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl.iterators;

import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RArgumentList;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockCall;

public final class RBlockCallNavigator {
  private RBlockCallNavigator() {
  }

  public static @Nullable RBlockCall getByBlockParameters(@Nullable RArgumentList parameters) {
    RBlockCall call = PsiTreeUtil.getParentOfType(parameters, RBlockCall.class);
    return call != null && call.getBlock().getBlockArguments() == parameters ? call : null;
  }
}
