// Stand-in for the host: writes only the properties whose values differ from the bean's defaults.
package com.intellij.util.xmlb;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Objects;

public class SkipDefaultValuesSerializationFilters implements SerializationFilter {
  @Override
  public boolean accepts(Object bean, Field field) {
    try {
      Constructor<?> constructor = bean.getClass().getDeclaredConstructor();
      constructor.setAccessible(true);
      Object defaults = constructor.newInstance();
      return !Objects.equals(field.get(bean), field.get(defaults));
    }
    catch (ReflectiveOperationException e) {
      return true;
    }
  }
}
