package com.intellij.lang.javascript.compiler.protocol;

/** A command sent to the external compiler process; the object itself is sent as the command's JSON data. */
public interface JSLanguageCompilerCommand {
  String getCommand();
}
