package com.intellij.lang.javascript.service.protocol;

import org.jetbrains.annotations.NotNull;

/** A command sent as it is: its arguments do not depend on what the service has already been sent. */
public interface JSLanguageServiceSimpleCommand extends JSLanguageServiceCommand {
  /** The arguments written with the command. */
  @NotNull
  JSLanguageServiceObject toSerializableObject();
}
