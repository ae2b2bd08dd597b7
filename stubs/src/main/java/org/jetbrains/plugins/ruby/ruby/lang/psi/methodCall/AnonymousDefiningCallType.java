// Stand-in for the host: the Ruby engine's calls that define anonymous classes/modules.
package org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;

public final class AnonymousDefiningCallType {
  private AnonymousDefiningCallType() {
  }

  public static boolean isAnonymousFQN(@NotNull FQN fqn) {
    return false;
  }
}
