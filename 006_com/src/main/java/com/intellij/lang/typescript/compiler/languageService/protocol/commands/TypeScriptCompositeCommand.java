package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import org.jetbrains.annotations.NotNull;

/** A command made of other commands, sent together as one composite request. */
public interface TypeScriptCompositeCommand extends JSLanguageServiceCommand {
  JSLanguageServiceCommand @NotNull [] getNestedCommands();
}
