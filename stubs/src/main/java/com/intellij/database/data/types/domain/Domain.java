// Stand-in for the host: a column-type domain (type name, storage class, bounds, narrowing).
package com.intellij.database.data.types.domain;

import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.SizeProvider;
import com.intellij.database.datagrid.mutating.ColumnDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Domain {
  Domain EMPTY = new SimpleDomain("", ConversionPoint.UNKNOWN, PhysicalDomainType.UNKNOWN);

  @NotNull String name();

  @NotNull String simpleName();

  @NotNull ConversionPoint getPoint();

  @NotNull PhysicalDomainType getDomainType();

  default @NotNull PhysicalDomainType getLogicType() {
    return getDomainType();
  }

  /** True when the descriptor's type name, without its parameters, is this domain's name (ignoring case). */
  default boolean isSuitable(@NotNull ColumnDescriptor descriptor) {
    String typeName = descriptor.getTypeName();
    if (typeName == null) return false;
    int paren = typeName.indexOf('(');
    return (paren < 0 ? typeName : typeName.substring(0, paren)).trim().equalsIgnoreCase(simpleName());
  }

  default @NotNull Compatibility getCompatibility(@NotNull Domain domain) {
    return Compatibility.uncompatible();
  }

  default boolean contains(@NotNull Domain domain) {
    return false;
  }

  default @NotNull Domain narrow(@NotNull Domain domain) {
    return this;
  }

  default @NotNull Domain narrow(@NotNull SizeProvider size) {
    return this;
  }

  default @NotNull Cardinality cardinality() {
    return Cardinality.UNBOUNDED;
  }

  default @Nullable Object trim(@NotNull Object o) {
    return o;
  }
}
