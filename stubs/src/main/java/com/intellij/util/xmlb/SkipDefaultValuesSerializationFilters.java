// Stand-in for the host: writes only the properties whose values differ from the bean's defaults.
package com.intellij.util.xmlb;

import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Constructor;
import java.util.Objects;

public class SkipDefaultValuesSerializationFilters implements SerializationFilter {
  @Override
  public boolean accepts(@NotNull Accessor accessor, @NotNull Object bean) {
    try {
      Constructor<?> constructor = bean.getClass().getDeclaredConstructor();
      constructor.setAccessible(true);
      Object defaults = constructor.newInstance();
      return !Objects.equals(accessor.read(bean), accessor.read(defaults));
    }
    catch (ReflectiveOperationException e) {
      return true;
    }
  }
}
