package com.intellij.lang.javascript.completion;

/**
 * Takes keyword batches. One call gives all its keywords the same priority and bold flag.
 */
public interface KeywordCompletionConsumer {
  void consume(int priority, boolean bold, String... keywords);

  /** The same batch, ranked by the priority's value. */
  default void consume(JSLookupPriority priority, boolean bold, String... keywords) {
    consume(priority.getPriorityValue(), bold, keywords);
  }
}
