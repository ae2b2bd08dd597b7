// Stand-in for the host: the storage class of a column-type domain.
package com.intellij.database.data.types.domain;

public enum PhysicalDomainType {
  UNKNOWN, TEXT, NUMBER, BOOLEAN, BINARY, DATE, TIME, TIMESTAMP
}
