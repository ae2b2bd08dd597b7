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

  default void executeOnPooledThread(Runnable runnable) {
    runnable.run();
  }

  default void runReadAction(Runnable runnable) {
    runnable.run();
  }

  default <T> T runReadAction(Computable<T> computation) {
    return computation.compute();
  }

  default void runWriteAction(Runnable runnable) {
    runnable.run();
  }

  default boolean isDispatchThread() {
    return true;
  }
}
