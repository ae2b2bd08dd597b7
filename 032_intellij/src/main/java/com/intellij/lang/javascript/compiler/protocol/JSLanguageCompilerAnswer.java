package com.intellij.lang.javascript.compiler.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jetbrains.annotations.NotNull;

/**
 * One message of the external compiler process: a JSON object whose "command" names the request it answers. The text is
 * parsed on first use, so a malformed message fails where it is read, not where it arrives.
 */
public class JSLanguageCompilerAnswer {
  private static final String COMMAND = "command";

  @NotNull private final String myMessage;
  private volatile JsonObject myElement;

  public JSLanguageCompilerAnswer(@NotNull String message) {
    myMessage = message;
  }

  /** The whole answer; throws when the message is no JSON object. */
  @NotNull
  public JsonObject getElement() {
    JsonObject element = myElement;
    if (element == null) {
      JsonElement parsed = JsonParser.parseString(myMessage);
      if (!parsed.isJsonObject()) {
        throw new IllegalStateException("Compiler answer is not a JSON object: " + myMessage);
      }
      element = parsed.getAsJsonObject();
      myElement = element;
    }
    return element;
  }

  /** The command this message answers; throws when the message names none. */
  @NotNull
  public String getCommand() {
    JsonElement command = getElement().get(COMMAND);
    if (command == null || !command.isJsonPrimitive()) {
      throw new IllegalStateException("Compiler answer names no command: " + myMessage);
    }
    return command.getAsString();
  }

  @Override
  public String toString() {
    return myMessage;
  }
}
