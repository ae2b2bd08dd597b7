// Stand-in for the host: finds the call an argument belongs to (none here).
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl.methodCall;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;

public final class RCallNavigator {
  private RCallNavigator() {
  }

  public static @Nullable RCall getByRArgument(@Nullable PsiElement argument) {
    return null;
  }

  public static @Nullable RCall getByFirstRArgument(@Nullable PsiElement argument) {
    return null;
  }

  /** The call itself (the host maps some wrapper elements to the call they belong to). */
  public static @Nullable org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall getRealCall(@Nullable org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall call) {
    return call;
  }
}
