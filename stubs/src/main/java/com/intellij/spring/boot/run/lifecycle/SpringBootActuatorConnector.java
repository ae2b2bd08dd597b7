// Stand-in for the host: the Spring Boot plug-in's JMX connection to an actuator endpoint bean (no connection here).
package com.intellij.spring.boot.run.lifecycle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringBootActuatorConnector implements AutoCloseable {
  public SpringBootActuatorConnector(int jmxPort, @NotNull String domain, @NotNull String beanName) {
  }

  public @Nullable Object getData(@Nullable String operation) throws Exception {
    throw new java.io.IOException("not connected");
  }

  @Override
  public void close() {
  }
}
