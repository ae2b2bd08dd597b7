// Stand-in for the host: names and icons of Spring beans.
package com.intellij.spring;

import com.intellij.spring.model.SpringBeanPointer;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class SpringPresentationProvider {
  public static @NotNull String getSpringBeanName(@NotNull SpringBeanPointer pointer) {
    String name = pointer.getName();
    return name != null ? name : "Unknown";
  }

  public static Icon getSpringIcon(Object element) {
    return null;
  }
}
