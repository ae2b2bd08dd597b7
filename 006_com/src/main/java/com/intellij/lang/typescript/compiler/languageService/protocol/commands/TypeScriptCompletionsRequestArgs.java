package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

/** The arguments of a completion request: the position completed at. */
public class TypeScriptCompletionsRequestArgs extends TypeScriptFileLocationRequestArgs {
}
