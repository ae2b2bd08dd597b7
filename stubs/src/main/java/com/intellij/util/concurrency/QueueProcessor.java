// Stand-in for the host: processes the items added to it one at a time, in order, on a background thread.
package com.intellij.util.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class QueueProcessor<T> {
  public enum ThreadToUse { AWT, POOLED }

  private final Consumer<? super T> myProcessor;
  private final ExecutorService myExecutor = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "QueueProcessor");
    thread.setDaemon(true);
    return thread;
  });

  public QueueProcessor(@NotNull Consumer<? super T> processor) {
    myProcessor = processor;
  }

  public static @NotNull QueueProcessor<Runnable> createRunnableQueueProcessor(@NotNull ThreadToUse threadToUse) {
    return new QueueProcessor<>(Runnable::run);
  }

  private final java.util.concurrent.atomic.AtomicInteger myPending = new java.util.concurrent.atomic.AtomicInteger();

  public void add(@NotNull T item) {
    myPending.incrementAndGet();
    myExecutor.execute(() -> {
      try {
        myProcessor.accept(item);
      }
      finally {
        myPending.decrementAndGet();
      }
    });
  }

  /** As {@link #add(Object)}; there is no modality here. */
  public void add(@NotNull T item, @NotNull com.intellij.openapi.application.ModalityState state) {
    add(item);
  }

  /** Whether no item is waiting or being processed. */
  public boolean isEmpty() {
    return myPending.get() == 0;
  }
}
