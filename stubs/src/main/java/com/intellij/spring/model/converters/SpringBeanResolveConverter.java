// Stand-in for the host: converts a bean name to the bean (the stand-in host's models hold no beans).
package com.intellij.spring.model.converters;

import com.intellij.psi.PsiClassType;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.ResolvingConverter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public class SpringBeanResolveConverter extends ResolvingConverter<SpringBeanPointer> {
  @Override
  public @Nullable SpringBeanPointer fromString(@Nullable String s, ConvertContext context) {
    return null;
  }

  @Override
  public @Nullable String toString(@Nullable SpringBeanPointer pointer, ConvertContext context) {
    return pointer == null ? null : pointer.getName();
  }

  /** The classes a bean must have to be offered; an empty list takes any bean. */
  public @NotNull List<PsiClassType> getRequiredClasses(ConvertContext context) {
    return Collections.emptyList();
  }
}
