// Stand-in for the host: wraps a domain whose values are never edited.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.datagrid.mutating.ColumnDescriptor;
import org.jetbrains.annotations.NotNull;

public class ReadOnlyDomain implements Domain {
  private final Domain myDelegate;

  public ReadOnlyDomain(@NotNull Domain delegate) {
    myDelegate = delegate;
  }

  public @NotNull Domain unwrap() { return myDelegate; }

  @Override
  public @NotNull String name() { return myDelegate.name(); }

  @Override
  public @NotNull String simpleName() { return myDelegate.simpleName(); }

  @Override
  public @NotNull ConversionPoint getPoint() { return myDelegate.getPoint(); }

  @Override
  public @NotNull PhysicalDomainType getDomainType() { return myDelegate.getDomainType(); }

  @Override
  public boolean isSuitable(@NotNull ColumnDescriptor descriptor) { return myDelegate.isSuitable(descriptor); }

  @Override
  public String toString() { return name(); }
}
