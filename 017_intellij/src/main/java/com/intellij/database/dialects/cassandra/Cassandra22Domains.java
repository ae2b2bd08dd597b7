/*
 * Extends the pre-2.2 type set with date, time, smallint and tinyint. The superclass constructor
 * runs first, so these are added after all the base types. isSuitable limits this registry to
 * versions from 2.2 up to but not including 3.10.
 */
package com.intellij.database.dialects.cassandra;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.domain.FractionDomain;
import com.intellij.database.data.types.domain.IntegerDomain;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.SimpleDomain;
import com.intellij.database.util.Version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Cassandra22Domains extends Cassandra21Domains {
  public Cassandra22Domains() {
    add(new SimpleDomain("date", ConversionPoint.DATE, PhysicalDomainType.DATE));
    add(new FractionDomain("time", ConversionPoint.TIME, PhysicalDomainType.TIME, 0, -1, false));
    // smallint is 16-bit (-32768 to 32767) and tinyint is 8-bit (-128 to 127).
    add(new IntegerDomain("smallint", ConversionPoint.NUMBER, -32768.0D, 32767.0D));
    add(new IntegerDomain("tinyint", ConversionPoint.NUMBER, -128.0D, 127.0D));
  }

  @Override
  public boolean isSuitable(@NotNull Dbms dbms, @Nullable Version productVersion) {
    // For example, 3.0 matches, while 3.10 fails the upper bound and falls to Cassandra310Domains.
    return (dbms.isCassandra() &&
            (productVersion == null || (productVersion.isOrGreater(new int[] { 2, 2 }) &&
                                        productVersion.less(new int[] { 3, 10 }))));
  }
}
