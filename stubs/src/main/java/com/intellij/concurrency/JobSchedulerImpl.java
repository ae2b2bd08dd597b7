// Stand-in for the host: the size of the shared job pool.
package com.intellij.concurrency;

public final class JobSchedulerImpl {
  private JobSchedulerImpl() {
  }

  /** How many jobs run at once: one per processor. */
  public static int getJobPoolParallelism() {
    return Runtime.getRuntime().availableProcessors();
  }
}
