package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import org.jetbrains.annotations.NotNull;

/** A request to the TypeScript service: its command name and the arguments sent with it as they are. */
public class TypeScriptCommandWithArguments<T extends JSLanguageServiceObject> implements JSLanguageServiceSimpleCommand {
  @NotNull private final String myCommand;
  @NotNull protected final T myArguments;

  public TypeScriptCommandWithArguments(@NotNull String command, @NotNull T arguments) {
    myCommand = command;
    myArguments = arguments;
  }

  @NotNull
  @Override
  public String getCommand() {
    return myCommand;
  }

  @NotNull
  @Override
  public JSLanguageServiceObject toSerializableObject() {
    return myArguments;
  }
}
