// Stand-in for the host: bean helpers of the XML serializer.
package com.intellij.util.xmlb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class XmlSerializerUtil {
  /** Copies the public, non-static fields of {@code from} into {@code to}. */
  public static <T> void copyBean(T from, T to) {
    for (Field field : from.getClass().getFields()) {
      if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
      try {
        field.set(to, field.get(from));
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
