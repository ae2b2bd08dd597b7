package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

/** What an inlay hint shows: the type of a declaration or the name of a parameter. */
public enum InlayHintKind {
  Type,
  Parameter
}
