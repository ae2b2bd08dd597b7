// Stand-in for the host: JSON helpers of the web core.
package com.intellij.webcore.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public final class JsonUtil {
  private JsonUtil() {
  }

  /** The next value if it is a string; any other value is skipped and gives null. */
  public static @Nullable String nextStringOrSkip(@NotNull JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.STRING) return reader.nextString();
    reader.skipValue();
    return null;
  }

  public static @Nullable String getChildAsString(@NotNull JsonObject obj, @NotNull String name) {
    JsonElement child = obj.get(name);
    return child != null && child.isJsonPrimitive() && child.getAsJsonPrimitive().isString() ? child.getAsString() : null;
  }
}
