// Stand-in for the host: the Ruby engine's view of one call argument being completed or checked.
package org.jetbrains.plugins.ruby.ruby.codeInsight.paramDefs;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface RubyCallArgumentContext {
  @Nullable PsiElement getArgumentElement();
}
