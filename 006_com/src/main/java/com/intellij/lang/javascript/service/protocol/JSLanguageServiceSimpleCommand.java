package com.intellij.lang.javascript.service.protocol;

/** A command sent as it is: its arguments do not depend on what the service has already been sent. */
public interface JSLanguageServiceSimpleCommand extends JSLanguageServiceCommand {
}
