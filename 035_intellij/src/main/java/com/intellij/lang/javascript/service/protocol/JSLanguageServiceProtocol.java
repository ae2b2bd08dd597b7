package com.intellij.lang.javascript.service.protocol;

/** The connection to a language service process: how commands are sent to it and answers read back. */
public interface JSLanguageServiceProtocol {
}
