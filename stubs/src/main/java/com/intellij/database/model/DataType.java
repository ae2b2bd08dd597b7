// Stand-in for the host: a data type of a column or argument, as its specification text.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;

public final class DataType {
  public final String specification;

  /** The JDBC type code; 0 when the type is known only by its specification. */
  public final int jdbcType;
  public final String typeName;
  /** The values of an enum type, as written (quoted); null for other types. */
  public final java.util.List<String> enumValues = null;

  public DataType(@NotNull String specification) {
    this.specification = specification;
    this.jdbcType = 0;
    this.typeName = specification;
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

  /** Size parameters; -1 when the specification gives none. */
  public int getLength() {
    return -1;
  }

  public int getPrecision() {
    return -1;
  }

  public int getScale() {
    return -1;
  }
}
