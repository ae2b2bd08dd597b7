// Stand-in for the host: a dotted name split into its components.
package com.intellij.psi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class QualifiedName {
  private final List<String> myComponents;

  private QualifiedName(@NotNull Collection<String> components) {
    myComponents = new ArrayList<>(components);
  }

  public static @NotNull QualifiedName fromDottedString(@NotNull String refName) {
    // Keeps empty parts, so "a..b" gives three components; IntelliJ's split drops empty parts and
    // gives two.
    return new QualifiedName(Arrays.asList(refName.split("\\.", -1)));
  }

  public static @NotNull QualifiedName fromComponents(String @NotNull ... components) {
    return new QualifiedName(Arrays.asList(components));
  }

  public @NotNull List<String> getComponents() {
    return myComponents;
  }

  public int getComponentCount() {
    return myComponents.size();
  }

  public @Nullable String getFirstComponent() {
    return myComponents.isEmpty() ? null : myComponents.get(0);
  }

  public @Nullable String getLastComponent() {
    return myComponents.isEmpty() ? null : myComponents.get(myComponents.size() - 1);
  }

  public @NotNull QualifiedName removeHead(int count) {
    return new QualifiedName(myComponents.subList(Math.min(count, myComponents.size()), myComponents.size()));
  }

  public @NotNull String join(@NotNull String separator) {
    return String.join(separator, myComponents);
  }

  @Override
  public String toString() {
    return join(".");
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof QualifiedName && myComponents.equals(((QualifiedName)o).myComponents);
  }

  @Override
  public int hashCode() {
    return myComponents.hashCode();
  }
}
