// Stand-in for the host: the Slim plug-in's helpers.
package org.jetbrains.plugins.slim;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public final class SlimUtil {
  private static final IElementType OUTER_LANGUAGE = new IElementType("SLIM_OUTER_LANGUAGE", SlimLanguage.INSTANCE);

  /** The token type of embedded code (Ruby) inside Slim markup. */
  public static @NotNull IElementType getOuterLanguageTokenType() {
    return OUTER_LANGUAGE;
  }
}
