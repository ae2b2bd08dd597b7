// Stand-in for the host: a JSON string literal.
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;

public interface JsonStringLiteral extends JsonValue {
  /** The text without its quotes. */
  @NotNull String getValue();
}
