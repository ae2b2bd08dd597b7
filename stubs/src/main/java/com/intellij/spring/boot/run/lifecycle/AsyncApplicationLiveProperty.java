// Stand-in for the host: the Spring Boot plug-in's live value computed from a running application's JMX connection.
package com.intellij.spring.boot.run.lifecycle;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs doCompute on every getValue, giving null on LifecycleException; error handler and parent
 * are ignored, unlike the plug-in.
 */
public abstract class AsyncApplicationLiveProperty<T> implements LiveProperty<T> {
  private final LiveProperty<String> myApplicationAdminJmxName;
  private final int myJmxPort;

  protected AsyncApplicationLiveProperty(@NotNull LiveProperty<String> applicationAdminJmxName, int jmxPort,
                                         @NotNull LifecycleErrorHandler errorHandler, @NotNull Disposable parent) {
    myApplicationAdminJmxName = applicationAdminJmxName;
    myJmxPort = jmxPort;
  }

  public abstract T doCompute() throws LifecycleException;

  protected int getJmxPort() {
    return myJmxPort;
  }

  protected @NotNull SpringBootApplicationConnector getApplicationConnector() {
    return new SpringBootApplicationConnector(myJmxPort, myApplicationAdminJmxName.getValue());
  }

  @Override
  public @Nullable T getValue() {
    try {
      return doCompute();
    }
    catch (LifecycleException e) {
      return null;
    }
  }
}
