// Stand-in for the host: the CoffeeScript plug-in's reader of doc strings, which the tree lacks; it finds no value parts here.
package org.bralarex;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public final class CoffeeScriptDocStringUtil {
  private CoffeeScriptDocStringUtil() {
  }

  /** The ranges of the doc string's value within its text. */
  public static @NotNull List<TextRange> getDocStringValue(@NotNull String text) {
    return Collections.emptyList();
  }
}
