// Stand-in for the host: helpers for Spring bean properties.
package com.intellij.spring.model.utils;

import java.util.Map;

import com.intellij.util.xml.DomElement;

import com.intellij.spring.model.SpringBeanPointer;

import com.intellij.spring.model.xml.beans.ListOrSet;

import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.xml.beans.SpringPropertyDefinition;
import com.intellij.util.xml.GenericDomValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpringPropertyUtils {
  private SpringPropertyUtils() {
  }

  public static @Nullable SpringPropertyDefinition findPropertyByName(@NotNull CommonSpringBean bean, @NotNull String propertyName) {
    return null;
  }

  /** Whether the value belongs to the named property of a bean of one of the classes (the stand-in host knows no bean classes). */
  public static boolean isSpecificProperty(@NotNull GenericDomValue value, @NotNull String propertyName, String @NotNull ... classNames) {
    return false;
  }

  /** Adds the beans that the list or set refers to, each with the element that refers to it (none found by the stand-in host). */
  public static void addCollectionReferences(@NotNull ListOrSet listOrSet, @NotNull Map<SpringBeanPointer, DomElement> beans) {
  }

  public static void processSpringValues(@NotNull com.intellij.spring.model.xml.beans.SpringProperty property,
                                         @NotNull com.intellij.util.PairProcessor<com.intellij.util.xml.GenericDomValue, String> processor) {
  }
}
