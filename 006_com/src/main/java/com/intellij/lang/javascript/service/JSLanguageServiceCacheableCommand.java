package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;

/** A command whose result the queue may keep and give back without asking the service again. */
public interface JSLanguageServiceCacheableCommand<T> extends JSLanguageServiceCommand {
}
