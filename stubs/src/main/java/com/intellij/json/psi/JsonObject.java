// Stand-in for the host: a JSON object.
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface JsonObject extends JsonValue {
  @NotNull List<JsonProperty> getPropertyList();

  default @Nullable JsonProperty findProperty(@NotNull String name) {
    for (JsonProperty property : getPropertyList()) {
      if (name.equals(property.getName())) return property;
    }
    return null;
  }
}
