// Stand-in for the host: the Slim plug-in's helpers.
package org.jetbrains.plugins.slim;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public final class SlimUtil {
  /** The token type of embedded code (Ruby) inside Slim markup: the one the Ruby-in-Slim highlighting layer starts at. */
  public static @NotNull IElementType getOuterLanguageTokenType() {
    return RubyInSlimEmbeddedElementType.RUBY_IN_SLIM_CODE;
  }
}
