/*
 * Adds the duration type on top of the 2.2 set and applies from version 3.10 onward, with no upper
 * bound.
 */
package com.intellij.database.dialects.cassandra;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.SimpleDomain;
import com.intellij.database.util.Version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Cassandra310Domains extends Cassandra22Domains {
  public Cassandra310Domains() {
    // duration converts through the INTERVAL point.
    add(new SimpleDomain("duration", ConversionPoint.INTERVAL, PhysicalDomainType.UNKNOWN));
  }

  @Override
  public boolean isSuitable(@NotNull Dbms dbms, @Nullable Version productVersion) {
    // For example, 3.10 and 4.0 both match; 3.9 does not.
    return (dbms.isCassandra() &&
            (productVersion == null || productVersion.isOrGreater(new int[] { 3, 10 })));
  }
}
