// Stand-in for the host: the application, owner of application-level services.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;

public interface Application extends ComponentManager {
  default boolean isUnitTestMode() {
    return false;
  }

  default boolean isHeadlessEnvironment() {
    return true;
  }

  default void invokeLater(Runnable runnable) {
    runnable.run();
  }

  /** Runs the runnable later on the write thread, which is the UI thread here. */
  default void invokeLaterOnWriteThread(Runnable runnable, ModalityState state) {
    invokeLater(runnable, state);
  }

  default void invokeLater(Runnable runnable, ModalityState state) {
    runnable.run();
  }

  default void invokeLater(Runnable runnable, ModalityState state, com.intellij.openapi.util.Condition<?> expired) {
    runnable.run();
  }

  default void invokeAndWait(Runnable runnable, ModalityState state) {
    runnable.run();
  }

  default void invokeAndWait(Runnable runnable) {
    runnable.run();
  }

  default <T> java.util.concurrent.Future<T> executeOnPooledThread(java.util.concurrent.Callable<T> callable) {
    java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(callable);
    task.run();
    return task;
  }

  default java.util.concurrent.Future<?> executeOnPooledThread(Runnable runnable) {
    java.util.concurrent.FutureTask<?> task = new java.util.concurrent.FutureTask<>(runnable, null);
    task.run();
    return task;
  }

  default void runReadAction(Runnable runnable) {
    runnable.run();
  }

  default <T> T runReadAction(Computable<T> computation) {
    return computation.compute();
  }

  default <T, E extends Throwable> T runReadAction(com.intellij.openapi.util.ThrowableComputable<T, E> computation) throws E {
    return computation.compute();
  }

  default void runWriteAction(Runnable runnable) {
    runnable.run();
  }

  /** The stand-in keeps no read lock, so reading is allowed on every thread. */
  default boolean isReadAccessAllowed() {
    return true;
  }

  /** Only the UI (event dispatch) thread is the dispatch thread. */
  default boolean isDispatchThread() {
    return javax.swing.SwingUtilities.isEventDispatchThread();
  }

  default void assertReadAccessAllowed() {
  }

  default void assertIsDispatchThread() {
  }

  default void assertWriteAccessAllowed() {
  }

  default AccessToken acquireReadActionLock() {
    return AccessToken.EMPTY_ACCESS_TOKEN;
  }

  default void invokeLater(Runnable runnable, com.intellij.openapi.util.Condition<?> expired) {
    runnable.run();
  }

  default <T> T runWriteAction(Computable<T> computation) {
    return computation.compute();
  }

  /** Saves the unsaved documents (the stand-in keeps no other state to save). */
  default void saveAll() {
    com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveAllDocuments();
  }
}
