package com.intellij.lang.javascript.completion;

/**
 * Takes keyword batches. One call gives all its keywords the same priority and bold flag.
 */
public interface KeywordCompletionConsumer {
  void consume(int priority, boolean bold, String... keywords);
}
