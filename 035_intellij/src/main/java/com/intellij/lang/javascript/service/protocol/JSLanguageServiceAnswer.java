package com.intellij.lang.javascript.service.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One JSON message read from a language service process: a response to a request (its "seq" is
 * the number the request was sent with) or an event.
 */
public class JSLanguageServiceAnswer {
  public static final String SEQ = "seq";
  public static final String TYPE = "type";

  private final @NotNull JsonObject myElement;

  public JSLanguageServiceAnswer(@NotNull String text) {
    this(JsonParser.parseString(text).getAsJsonObject());
  }

  public JSLanguageServiceAnswer(@NotNull JsonObject element) {
    myElement = element;
  }

  public @NotNull JsonObject getElement() {
    return myElement;
  }

  public @NotNull JsonObject getAsJsonObject() {
    return myElement;
  }

  /** The sequence number of the request this answers, or null when the message carries none. */
  public @Nullable Integer getSeq() {
    JsonElement seq = myElement.get(SEQ);
    return seq != null && seq.isJsonPrimitive() && seq.getAsJsonPrimitive().isNumber() ? seq.getAsInt() : null;
  }

  public @Nullable String getType() {
    return getProperty(TYPE);
  }

  /** A top-level string property, or null when it is missing or not a string. */
  public @Nullable String getProperty(@NotNull String name) {
    JsonElement value = myElement.get(name);
    return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
  }

  public boolean isEmpty() {
    return myElement.size() == 0;
  }

  @Override
  public String toString() {
    return myElement.toString();
  }
}
