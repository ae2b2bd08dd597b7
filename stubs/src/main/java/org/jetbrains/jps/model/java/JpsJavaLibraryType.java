// Stand-in for the host: the Java library type.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.library.JpsLibraryType;

public final class JpsJavaLibraryType implements JpsLibraryType<Object> {
  public static final JpsJavaLibraryType INSTANCE = new JpsJavaLibraryType();
}
