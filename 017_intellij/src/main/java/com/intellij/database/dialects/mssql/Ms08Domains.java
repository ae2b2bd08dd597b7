/*
 * Extends the Microsoft type registry with time, datetime2 and date for versions that
 * DataSourceUiUtil.isMsSql2008 accepts; super() registers every inherited domain before these
 * three are added. Unlike the parent, isSuitable rejects a null version.
 */
package com.intellij.database.dialects.mssql;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.domain.FractionDomain;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.SimpleDomain;
import com.intellij.database.dataSource.DataSourceUiUtil;
import com.intellij.database.util.Version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Ms08Domains extends Ms05Domains {
  private static final int MAX_TIME_FRACTION = 7;

  public Ms08Domains() {
    super();
    // time gets MAX_TIME_FRACTION (7) for both fraction arguments, while datetime2 reuses
    // TS_FRACTION (3), the same value as datetime.
    add(new FractionDomain("time", ConversionPoint.TIME, PhysicalDomainType.TIME, MAX_TIME_FRACTION, MAX_TIME_FRACTION, true));
    add(new FractionDomain("datetime2", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, Ms05Domains.TS_FRACTION));
    add(new SimpleDomain("date", ConversionPoint.DATE, PhysicalDomainType.DATE));
  }

  @Override
  public boolean isSuitable(@NotNull Dbms dbms, @Nullable Version productVersion) {
    return dbms.isMicrosoft() && productVersion != null && DataSourceUiUtil.isMsSql2008(productVersion);
  }
}
