// Stand-in for the host: makes JSON PSI elements from text (no JSON parser here: nothing is made).
package com.intellij.json.psi;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsonElementGenerator {
  public JsonElementGenerator(@NotNull Project project) {
  }

  /** A property "name": value, the value given as JSON text; none here. */
  public @Nullable JsonProperty createProperty(@NotNull String name, @NotNull String value) {
    return null;
  }
}
