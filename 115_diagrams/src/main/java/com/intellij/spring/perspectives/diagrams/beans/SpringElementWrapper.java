package com.intellij.spring.perspectives.diagrams.beans;

import com.intellij.openapi.module.Module;
import com.intellij.spring.CommonSpringModel;

import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node element of the Spring diagrams: it wraps one object (a bean pointer, a file, a class) and
 * is equal to another wrapper of the same kind around an equal object.
 */
public abstract class SpringElementWrapper<T> {
  private final T myWrapped;

  protected SpringElementWrapper(@NotNull T wrapped) {
    myWrapped = wrapped;
  }

  public T getWrapped() {
    return myWrapped;
  }

  public abstract Icon getIcon();

  @Nullable
  public abstract Module getModule();

  public abstract String getName();

  @Nullable
  public abstract CommonSpringModel getProcessingSpringModel(boolean local);

  /** The persistent name that the diagram's resolver reads back, or null when there is none. */
  @Nullable
  public abstract String getFqn();

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && Objects.equals(myWrapped, ((SpringElementWrapper<?>)o).myWrapped);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myWrapped);
  }
}
