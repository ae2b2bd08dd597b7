package com.intellij.lang.javascript.flow.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reads what the Flow tool prints on its standard output. */
public final class FlowJSStandardOutputProtocol {
  private FlowJSStandardOutputProtocol() {
  }

  /** The JSON the text holds, or null when the text is not (yet) valid JSON. */
  @Nullable
  public static JsonElement parseJsonSafe(@NotNull String text) {
    try {
      return JsonParser.parseString(text);
    }
    catch (JsonParseException e) {
      return null;
    }
  }
}
