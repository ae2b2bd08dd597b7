// Stand-in for the host: the Spring Boot plug-in's JMX connection to a running application's admin bean (knows no properties here).
package com.intellij.spring.boot.run.lifecycle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringBootApplicationConnector implements AutoCloseable {
  public SpringBootApplicationConnector(int jmxPort, @Nullable String applicationAdminJmxName) {
  }

  public @Nullable Object getProperty(@NotNull String name) throws Exception {
    return null;
  }

  public boolean getBooleanProperty(@NotNull String name, boolean defaultValue) throws Exception {
    Object value = getProperty(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
  }

  @Override
  public void close() throws Exception {
  }
}
