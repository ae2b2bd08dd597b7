// Stand-in for the host: wraps a domain to mark an auto-increment (identity) column.
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.datagrid.mutating.ColumnDescriptor;
import org.jetbrains.annotations.NotNull;

public class IdentityDomain implements Domain {
  private final Domain myDelegate;

  public IdentityDomain(@NotNull Domain delegate) {
    myDelegate = delegate;
  }

  public @NotNull Domain unwrap() { return myDelegate; }

  protected @NotNull IdentityDomain createDomain(@NotNull Domain narrowed) {
    return new IdentityDomain(narrowed);
  }

  @Override
  public @NotNull String name() { return myDelegate.name(); }

  @Override
  public @NotNull String simpleName() { return myDelegate.simpleName(); }

  @Override
  public @NotNull ConversionPoint getPoint() { return myDelegate.getPoint(); }

  @Override
  public @NotNull PhysicalDomainType getDomainType() { return myDelegate.getDomainType(); }

  @Override
  public boolean isSuitable(@NotNull ColumnDescriptor descriptor) { return false; }

  @Override
  public @NotNull Domain narrow(@NotNull Domain domain) { return createDomain(myDelegate.narrow(domain)); }

  @Override
  public String toString() { return name(); }
}
