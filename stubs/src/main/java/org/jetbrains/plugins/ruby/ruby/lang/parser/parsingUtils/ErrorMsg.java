// Stand-in for the host: the Ruby parser's error messages.
package org.jetbrains.plugins.ruby.ruby.lang.parser.parsingUtils;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public final class ErrorMsg {
  public static @NotNull String expected(@NotNull IElementType type) {
    return type + " expected";
  }
}
