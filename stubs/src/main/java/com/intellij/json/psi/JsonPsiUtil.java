// Stand-in for the host: edits of JSON PSI (no PSI tree here: nothing is edited).
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JsonPsiUtil {
  private JsonPsiUtil() {
  }

  /** Adds the property to the object, as its first or last one. */
  public static void addProperty(@NotNull JsonObject object, @Nullable JsonProperty property, boolean first) {
  }
}
