// Stand-in for the host: decides which properties are written.
package com.intellij.util.xmlb;

public interface SerializationFilter {
  boolean accepts(Object bean, java.lang.reflect.Field field);
}
