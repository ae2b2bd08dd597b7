/*
 * Redshift type registry: the base PostgreSQL-family domains with precision 38, scale 37, char
 * 4096 and varchar 65535, plus a non-narrowable timestamp domain.
 */
package com.intellij.database.dialects.redshift;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.domain.FractionDomain;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.dialects.postgresbase.PostgresBaseDomains;

public class RedshiftDomains extends PostgresBaseDomains {
  private static final int MAX_PRECISION = 38;
  private static final int MAX_VARCHAR = 65535;
  private static final int MAX_CHAR = 4096;

  public RedshiftDomains() {
    // The scale is one less than the precision: 38 - 1 = 37.
    super(Dbms.REDSHIFT, MAX_PRECISION, MAX_PRECISION - 1, MAX_CHAR, MAX_VARCHAR);
    // By the FractionDomain argument order used in MyZonedDomain, the maximum is MAX_FRACTION (6),
    // the default value is 6 and narrowable is false.
    add(new FractionDomain("timestamp", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, MAX_FRACTION, 6, false));
  }
}
