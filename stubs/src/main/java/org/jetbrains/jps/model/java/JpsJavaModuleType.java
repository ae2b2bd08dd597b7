// Stand-in for the host: the Java module type.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.module.JpsModuleType;

public final class JpsJavaModuleType implements JpsModuleType<Object> {
  public static final JpsJavaModuleType INSTANCE = new JpsJavaModuleType();
}
