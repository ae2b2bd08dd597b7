// Stand-in for the host: a data type of a column or argument, as its specification text.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;

public final class DataType {
  public final String specification;

  public DataType(@NotNull String specification) {
    this.specification = specification;
  }

  @NotNull
  public String getSpecification() {
    return specification;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DataType && ((DataType)o).specification.equals(specification);
  }

  @Override
  public int hashCode() {
    return specification.hashCode();
  }

  @Override
  public String toString() {
    return specification;
  }

  public static final DataType UNKNOWN = new DataType("");
}
