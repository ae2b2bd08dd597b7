package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/** Asks the service for the details of the named completion variants at a position (the caller fills the position). */
public class CompletionDetailsRequest extends TypeScriptCommandWithArguments<CompletionDetailsRequest.Arguments> {
  public static class Arguments extends TypeScriptFileLocationRequestArgs {
    public List<String> entryNames;
  }

  public final Arguments arguments;

  public CompletionDetailsRequest(@NotNull List<String> entryNames) {
    super("completionEntryDetails", new Arguments());
    arguments = myArguments;
    arguments.entryNames = entryNames;
  }
}
