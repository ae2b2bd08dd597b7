// Stand-in for the host: conditions on the DOM values of Spring beans.
package com.intellij.spring.model.values.converters;

import com.intellij.openapi.util.Condition;
import com.intellij.util.xml.GenericDomValue;
import org.jetbrains.annotations.NotNull;

public final class SpringValueConditionFactory {
  private SpringValueConditionFactory() {
  }

  public static @NotNull Condition<GenericDomValue> createBeanPropertyCondition(@NotNull String beanClass, @NotNull String propertyName) {
    // Rejects every value, unlike the plug-in, which matches that bean property.
    return value -> false;
  }

  public static @NotNull Condition<GenericDomValue> createBeanClassConstructorArgCondition(@NotNull String beanClass) {
    return value -> false;
  }
}
