// Stand-in for the host: writes a bean's public String, boolean and int fields as option elements and reads them back.
package com.intellij.util.xmlb;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class XmlSerializer {
  public static void serializeInto(@NotNull Object bean, @NotNull Element element, @Nullable SerializationFilter filter) {
    for (Field field : bean.getClass().getFields()) {
      if (Modifier.isStatic(field.getModifiers()) || !isSimple(field.getType())) continue;
      try {
        field.setAccessible(true);
        Object value = field.get(bean);
        if (value == null || filter != null && !filter.accepts(bean, field)) continue;
        element.addContent(new Element("option").setAttribute("name", field.getName()).setAttribute("value", String.valueOf(value)));
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static void deserializeInto(@NotNull Object bean, @NotNull Element element) {
    for (Object child : element.getChildren("option")) {
      Element option = (Element)child;
      try {
        Field field = bean.getClass().getField(option.getAttributeValue("name"));
        if (!isSimple(field.getType())) continue;
        field.setAccessible(true);
        String value = option.getAttributeValue("value");
        field.set(bean, field.getType() == boolean.class ? (Object)Boolean.parseBoolean(value)
                        : field.getType() == int.class ? (Object)Integer.parseInt(value) : value);
      }
      catch (NoSuchFieldException ignored) {
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static boolean isSimple(Class<?> type) {
    return type == String.class || type == boolean.class || type == int.class;
  }
}
