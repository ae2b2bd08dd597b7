package com.intellij.lang.javascript.compiler.protocol;

/** Takes the compiler's answer to one command. */
public interface JSLanguageCompilerAnswerConsumer {
  void consume(JSLanguageCompilerAnswer message);
}
