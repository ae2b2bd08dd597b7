// Stand-in for the host: the Java module type.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;

public class JavaModuleType extends ModuleType<Object> {
  private static final JavaModuleType ourInstance = new JavaModuleType();

  public JavaModuleType() {
    super("JAVA_MODULE");
  }

  public static @NotNull ModuleType<?> getModuleType() {
    return ourInstance;
  }
}
