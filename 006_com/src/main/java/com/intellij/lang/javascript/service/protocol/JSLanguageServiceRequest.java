package com.intellij.lang.javascript.service.protocol;

import org.jetbrains.annotations.NotNull;

/**
 * One request as the language service reads it: written as a JSON line holding the command name, its type,
 * the arguments and the sequence number that the answer carries back.
 */
public class JSLanguageServiceRequest {
  public final String command;
  public final String type;
  public final long sessionId;
  public final int seq;
  public final JSLanguageServiceObject arguments;

  public JSLanguageServiceRequest(@NotNull JSLanguageServiceCommand command, @NotNull JSLanguageServiceObject arguments, long sessionId, int seq) {
    this.command = command.getCommand();
    this.type = command.getType();
    this.sessionId = sessionId;
    this.seq = seq;
    this.arguments = arguments;
  }
}
