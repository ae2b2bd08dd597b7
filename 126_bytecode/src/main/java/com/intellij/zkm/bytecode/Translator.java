package com.intellij.zkm.bytecode;

import org.jetbrains.annotations.NotNull;

/**
 * Translates a stack trace of obfuscated code back to the original names.
 */
interface Translator {
  @NotNull String translate(@NotNull String stacktrace) throws TranslationException;
}
