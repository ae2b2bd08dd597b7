// Stand-in for the host: the Spring Boot plug-in's value read from a running application.
package com.intellij.spring.boot.run.lifecycle;

import org.jetbrains.annotations.Nullable;

public interface LiveProperty<T> {
  @Nullable T getValue();
}
