// Stand-in for the host: a counting latch (down adds a holder, up releases one, waitFor waits for none).
package com.intellij.util.concurrency;

public class Semaphore {
  private int myHolders;

  public synchronized void down() {
    myHolders++;
  }

  public synchronized void up() {
    myHolders--;
    notifyAll();
  }

  public synchronized void waitFor() {
    while (myHolders > 0) {
      try {
        wait();
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** Waits at most the given time; true when no holder is left. */
  public synchronized boolean waitFor(long timeoutMillis) {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    while (myHolders > 0) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) return false;
      try {
        wait(left);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }
}
