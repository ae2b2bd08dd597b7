// Stand-in for the host: the handle of a started process.
package com.intellij.execution.process;

import org.jetbrains.annotations.Nullable;

import java.io.OutputStream;

public abstract class ProcessHandler {
  public abstract @Nullable OutputStream getProcessInput();

  public boolean isProcessTerminated() {
    return false;
  }

  public boolean isProcessTerminating() {
    return false;
  }

  public boolean isStartNotified() {
    return true;
  }

  private final java.util.List<ProcessListener> myListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public void addProcessListener(@org.jetbrains.annotations.NotNull ProcessListener listener) {
    myListeners.add(listener);
  }

  protected void destroyProcessImpl() {
  }

  protected void detachProcessImpl() {
  }

  public boolean detachIsDefault() {
    return false;
  }

  public void detachProcess() {
    detachProcessImpl();
  }

  protected void notifyProcessDetached() {
  }

  protected void notifyProcessTerminated(int exitCode) {
    for (ProcessListener listener : myListeners) {
      listener.processTerminated(new ProcessEvent(this));
    }
  }

  public void startNotify() {
  }

  public void destroyProcess() {
    destroyProcessImpl();
  }
}
