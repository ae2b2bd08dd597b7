// Stand-in for the host: a settings form whose check boxes edit public boolean fields of a bean.
package com.intellij.openapi.options;

import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BeanConfigurable<T> implements UnnamedConfigurable {
  private final T myInstance;
  private final Map<String, Field> myCheckBoxes = new LinkedHashMap<>();

  protected BeanConfigurable(T beanInstance) {
    myInstance = beanInstance;
  }

  /** Binds a check box titled {@code title} to the public field {@code fieldName} of the bean. */
  protected void checkBox(String fieldName, String title) {
    try {
      myCheckBoxes.put(title, myInstance.getClass().getField(fieldName));
    }
    catch (NoSuchFieldException e) {
      throw new IllegalArgumentException("No field " + fieldName + " in " + myInstance.getClass().getName(), e);
    }
  }

  @Override
  public @Nullable JComponent createComponent() {
    return null;
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() {
  }
}
