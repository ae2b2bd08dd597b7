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

  /** The JSON object the text holds (leniently read when asked); anything else throws a JsonParseException. */
  public static @NotNull com.google.gson.JsonObject parseJsonObject(@NotNull String text, boolean lenient) {
    JsonReader reader = new JsonReader(new java.io.StringReader(text));
    reader.setLenient(lenient);
    JsonElement element = com.google.gson.JsonParser.parseReader(reader);
    if (!element.isJsonObject()) throw new com.google.gson.JsonParseException("Not a JSON object: " + text);
    return element.getAsJsonObject();
  }

  /** The JSON array the text holds; anything else throws a JsonParseException. */
  public static @NotNull com.google.gson.JsonArray parseJsonArray(@NotNull String text) {
    JsonElement element = com.google.gson.JsonParser.parseString(text);
    if (!element.isJsonArray()) throw new com.google.gson.JsonParseException("Not a JSON array: " + text);
    return element.getAsJsonArray();
  }

  /** The boolean child of the object, or null when it is missing or no boolean. */
  public static @Nullable Boolean getChildAsBooleanObj(@NotNull JsonObject obj, @NotNull String name) {
    JsonElement child = obj.get(name);
    return child != null && child.isJsonPrimitive() && child.getAsJsonPrimitive().isBoolean() ? child.getAsBoolean() : null;
  }

  /** The JSON object the text holds, strictly read. */
  public static @NotNull com.google.gson.JsonObject parseJsonObject(@NotNull String text) {
    return parseJsonObject(text, false);
  }

  /** The object child of the object, or null when it is missing or no object. */
  public static @Nullable JsonObject getChildAsObject(@Nullable JsonObject obj, @NotNull String name) {
    JsonElement child = obj != null ? obj.get(name) : null;
    return child != null && child.isJsonObject() ? child.getAsJsonObject() : null;
  }

  /** The array child of the object, or null when it is missing or no array. */
  public static @Nullable com.google.gson.JsonArray getChildAsArray(@Nullable JsonObject obj, @NotNull String name) {
    JsonElement child = obj != null ? obj.get(name) : null;
    return child != null && child.isJsonArray() ? child.getAsJsonArray() : null;
  }

  /** The boolean child of the object, or the default when it is missing or no boolean. */
  public static boolean getChildAsBoolean(@NotNull JsonObject obj, @NotNull String name, boolean defaultValue) {
    JsonElement child = obj.get(name);
    return child != null && child.isJsonPrimitive() && child.getAsJsonPrimitive().isBoolean() ? child.getAsBoolean() : defaultValue;
  }

  /** The next value if it is a string; any other value is skipped and gives null. */
  public static @Nullable String nextStringOrSkip(@NotNull JsonReader reader) throws IOException {
    if (reader.peek() == JsonToken.STRING) return reader.nextString();
    reader.skipValue();
    return null;
  }

  /** The string child of the object the reader is at (the whole object is read), or the default. */
  public static @Nullable String getChildAsString(@NotNull JsonReader reader, @NotNull String name, @Nullable String defaultValue)
    throws IOException {
    String result = defaultValue;
    reader.beginObject();
    while (reader.hasNext()) {
      if (name.equals(reader.nextName()) && reader.peek() == JsonToken.STRING) result = reader.nextString();
      else reader.skipValue();
    }
    reader.endObject();
    return result;
  }

  /** The string child of the object the reader is at (the whole object is read), or null. */
  public static @Nullable String getChildAsString(@NotNull JsonReader reader, @NotNull String name) throws IOException {
    return getChildAsString(reader, name, null);
  }

  /** The strings of an array; null when it is no array. */
  public static @Nullable java.util.List<String> getAsStringList(@NotNull JsonElement element) {
    if (!element.isJsonArray()) return null;
    java.util.List<String> result = new java.util.ArrayList<>();
    for (JsonElement item : element.getAsJsonArray()) {
      if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) result.add(item.getAsString());
    }
    return result;
  }

  public static @Nullable java.util.List<String> getChildAsStringList(@NotNull JsonObject obj, @NotNull String name) {
    JsonElement child = obj.get(name);
    return child != null ? getAsStringList(child) : null;
  }

  /** The object the reader is at, read whole into a map (numbers as Double, arrays as lists, nested objects as maps). */
  public static @NotNull java.util.Map<String, Object> nextMap(@NotNull JsonReader reader) throws IOException {
    java.util.Map<String, Object> result = new java.util.LinkedHashMap<>();
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      result.put(name, nextValue(reader));
    }
    reader.endObject();
    return result;
  }

  private static @Nullable Object nextValue(@NotNull JsonReader reader) throws IOException {
    switch (reader.peek()) {
      case BEGIN_OBJECT:
        return nextMap(reader);
      case BEGIN_ARRAY:
        java.util.List<Object> list = new java.util.ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) list.add(nextValue(reader));
        reader.endArray();
        return list;
      case NUMBER:
        return reader.nextDouble();
      case BOOLEAN:
        return reader.nextBoolean();
      case NULL:
        reader.nextNull();
        return null;
      default:
        return reader.nextString();
    }
  }

  public static @Nullable String getChildAsString(@NotNull JsonObject obj, @NotNull String name) {
    JsonElement child = obj.get(name);
    return child != null && child.isJsonPrimitive() && child.getAsJsonPrimitive().isString() ? child.getAsString() : null;
  }

  /** The string members of the object the reader is at whose names are asked for (the whole object is read; other values are skipped). */
  public static @NotNull java.util.Map<String, String> getTopLevelStringValues(@NotNull JsonReader reader, @NotNull java.util.Set<String> names)
    throws IOException {
    java.util.Map<String, String> result = new java.util.HashMap<>();
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (names.contains(name) && reader.peek() == JsonToken.STRING) result.put(name, reader.nextString());
      else reader.skipValue();
    }
    reader.endObject();
    return result;
  }
}
