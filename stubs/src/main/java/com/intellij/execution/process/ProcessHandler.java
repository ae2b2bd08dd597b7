// Stand-in for the host: the handle of a started process.
package com.intellij.execution.process;

import org.jetbrains.annotations.Nullable;

import java.io.OutputStream;

/**
 * Keeps no process state: isProcessTerminated and isProcessTerminating stay false and
 * isStartNotified stays true whatever happens. The IntelliJ Platform's handler tracks these
 * through startNotify and termination.
 */
public abstract class ProcessHandler implements com.intellij.openapi.util.UserDataHolder {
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

  public void removeProcessListener(@org.jetbrains.annotations.NotNull ProcessListener listener) {
    myListeners.remove(listener);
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
      listener.processTerminated(new ProcessEvent(this, exitCode));
    }
  }

  public void startNotify() {
  }

  /**
   * Calls destroyProcessImpl directly, without the processWillTerminate event the IntelliJ
   * Platform's handler sends first.
   */
  public void destroyProcess() {
    destroyProcessImpl();
  }

  private final java.util.Map<com.intellij.openapi.util.Key<?>, Object> myUserData = new java.util.concurrent.ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T> @Nullable T getUserData(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key<T> key) {
    return (T)myUserData.get(key);
  }

  @Override
  public <T> void putUserData(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key<T> key, @Nullable T value) {
    if (value == null) myUserData.remove(key);
    else myUserData.put(key, value);
  }

  /** Hands a piece of the process's output to the listeners. */
  public void notifyTextAvailable(@org.jetbrains.annotations.NotNull String text, @org.jetbrains.annotations.NotNull com.intellij.openapi.util.Key outputType) {
    ProcessEvent event = new ProcessEvent(this, text);
    for (ProcessListener listener : myListeners) {
      listener.onTextAvailable(event, outputType);
    }
  }
}
