// Stand-in for the host: writes a bean's public String, boolean, int and enum fields and bean properties as option elements and reads them back.
package com.intellij.util.xmlb;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class XmlSerializer {
  /** The bean as an element named after its class. */
  public static @NotNull Element serialize(@NotNull Object bean, @Nullable SerializationFilter filter) {
    Element element = new Element(bean.getClass().getSimpleName());
    serializeInto(bean, element, filter);
    return element;
  }

  /** A new bean of that class read from the element, or null when the class cannot be created. */
  public static <T> @Nullable T deserialize(@NotNull Element element, @NotNull Class<T> beanClass) {
    try {
      java.lang.reflect.Constructor<T> constructor = beanClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      T bean = constructor.newInstance();
      deserializeInto(bean, element);
      return bean;
    }
    catch (ReflectiveOperationException e) {
      // Gives null when the class lacks a no-argument constructor or creating it fails; IntelliJ's
      // serializer throws an exception instead.
      return null;
    }
  }

  public static void serializeInto(@NotNull Object bean, @NotNull Element element, @Nullable SerializationFilter filter) {
    for (Property property : properties(bean.getClass())) {
      Object value = property.read(bean);
      if (value == null || filter != null && !filter.accepts(property, bean)) continue;
      element.addContent(new Element("option").setAttribute("name", property.getName())
                           .setAttribute("value", value instanceof Enum<?> e ? e.name() : String.valueOf(value)));
    }
  }

  public static void deserializeInto(@NotNull Object bean, @NotNull Element element) {
    List<Property> properties = properties(bean.getClass());
    for (Object child : element.getChildren("option")) {
      Element option = (Element)child;
      for (Property property : properties) {
        if (property.getName().equals(option.getAttributeValue("name"))) property.write(bean, option.getAttributeValue("value"));
      }
    }
  }

  private static boolean isSimple(Class<?> type) {
    // Only these value types are read or written here; IntelliJ's serializer also handles other
    // primitives, collections, maps and nested beans.
    return type == String.class || type == boolean.class || type == int.class || type.isEnum();
  }

  private static List<Property> properties(Class<?> beanClass) {
    List<Property> result = new ArrayList<>();
    for (Field field : beanClass.getFields()) {
      if (Modifier.isStatic(field.getModifiers()) || !isSimple(field.getType())) continue;
      field.setAccessible(true);
      result.add(new Property(field.getName(), field, null, null));
    }
    for (Method getter : beanClass.getMethods()) {
      String name = getter.getName();
      int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
      if (prefix == 0 || name.length() == prefix || getter.getParameterCount() != 0 || Modifier.isStatic(getter.getModifiers()) ||
          !isSimple(getter.getReturnType())) continue;
      try {
        Method setter = beanClass.getMethod("set" + name.substring(prefix), getter.getReturnType());
        getter.setAccessible(true);
        setter.setAccessible(true);
        String propertyName = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
        result.add(new Property(propertyName, null, getter, setter));
      }
      catch (NoSuchMethodException ignored) {
      }
    }
    return result;
  }

  private record Property(String name, Field field, Method getter, Method setter) implements Accessor {
    @Override
    public @NotNull String getName() {
      return name;
    }

    @Override
    public @NotNull Type getGenericType() {
      return field != null ? field.getGenericType() : getter.getGenericReturnType();
    }

    private Class<?> type() {
      return field != null ? field.getType() : getter.getReturnType();
    }

    @Override
    public Object read(@NotNull Object bean) {
      try {
        return field != null ? field.get(bean) : getter.invoke(bean);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }

    void write(Object bean, String text) {
      Class<?> type = type();
      if (!isSimple(type)) return;
      @SuppressWarnings({"unchecked", "rawtypes"})
      Object value = type == boolean.class ? (Object)Boolean.parseBoolean(text)
                     : type == int.class ? (Object)Integer.parseInt(text)
                     : type.isEnum() ? Enum.valueOf((Class<? extends Enum>)type, text) : text;
      try {
        if (field != null) field.set(bean, value);
        else setter.invoke(bean, value);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
