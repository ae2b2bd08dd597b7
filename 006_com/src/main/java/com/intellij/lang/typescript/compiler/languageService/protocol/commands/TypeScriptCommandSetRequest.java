package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Several commands that stand for one: the protocol sends each nested request on its own, in order, and hands the
 * answer of the last one on.
 */
public class TypeScriptCommandSetRequest implements JSLanguageServiceObject {
  /** The arguments of each nested command, with the command, in the order they are sent. */
  public final LinkedHashMap<JSLanguageServiceObject, JSLanguageServiceCommand> nestedRequests = new LinkedHashMap<>();

  public TypeScriptCommandSetRequest(@NotNull Collection<? extends JSLanguageServiceSimpleCommand> commands) {
    for (JSLanguageServiceSimpleCommand command : commands) {
      nestedRequests.put(command.toSerializableObject(), command);
    }
  }
}
