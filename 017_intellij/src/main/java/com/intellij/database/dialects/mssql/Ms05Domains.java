/*
 * Registers the data type domains used for Microsoft databases whose version is unknown or is not
 * accepted by DataSourceUiUtil.isMsSql2008. Each add call maps a type name to a conversion point
 * plus its size, precision or range limits. Several names are registered twice: once wrapped in
 * IdentityDomain with ConversionPoint.SERIAL_NUMBER, and once as a plain numeric domain.
 * Ms08Domains extends this registry and reuses TS_FRACTION. The two isSuitable checks are
 * complementary, so for any Microsoft dbms exactly one of them applies.
 */
package com.intellij.database.dialects.mssql;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.DomainRegistry;
import com.intellij.database.data.types.domain.BinaryDomain;
import com.intellij.database.data.types.domain.BinaryMaxDomain;
import com.intellij.database.data.types.domain.BooleanDomain;
import com.intellij.database.data.types.domain.Float1Domain;
import com.intellij.database.data.types.domain.FloatDomain;
import com.intellij.database.data.types.domain.FractionDomain;
import com.intellij.database.data.types.domain.IdentityDomain;
import com.intellij.database.data.types.domain.IntegerDomain;
import com.intellij.database.data.types.domain.Number2Domain;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.ReadOnlyDomain;
import com.intellij.database.data.types.domain.SimpleDomain;
import com.intellij.database.data.types.domain.TextDomain;
import com.intellij.database.data.types.domain.TextMaxDomain;
import com.intellij.database.dataSource.DataSourceUiUtil;
import com.intellij.database.util.Version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Ms05Domains extends DomainRegistry {
  /**
   * Fractional-second digits for datetime. It is package-visible so Ms08Domains can give datetime2
   * the same value.
   */
  static final int TS_FRACTION = 3;
  private static final int MAX_BINARY = 8000;
  private static final int MAX_PRECISION = 38;
  private static final int MAX_CHAR = 4000;
  /**
   * 2^30 - 1 = 1,073,741,823, used only as the length limit of ntext. The text type and the
   * max-length types use 2^31 - 1 = 2,147,483,647 instead.
   */
  private static final long MAX_TEXT = (1L << 30) - 1;
  /**
   * Precision and scale pairs for the money types: money has 19 digits with 4 after the point, and
   * smallmoney has 10 digits with the same 4.
   */
  private static final int MONEY_PRECISION = 19;
  private static final int SMALLMONEY_PRECISION = 10;
  private static final int MONEY_SCALE = 4;

  public Ms05Domains() {
    super(Dbms.MSSQL);
    // The first Limit pairs 24 with the single-precision float range, and the second pairs 53 with
    // the double range.
    add(new Float1Domain("float", ConversionPoint.SINGLE_PRECISION,
                         new Limits(new Limit(24, -3.40282346638529e+38F, 3.40282346638529e+38F),
                                    new Limit(53, -1.7976931348623157e+308, 1.7976931348623157e+308d))));
    // timestamp is an 8-byte binary wrapped in ReadOnlyDomain rather than left as a plain
    // BinaryDomain.
    add(new ReadOnlyDomain(new BinaryDomain("timestamp", ConversionPoint.BINARY, 8)));
    add(new BinaryMaxDomain("binary", ConversionPoint.BINARY, (1L << 31) - 1, MAX_BINARY, 1L));
    add(new BinaryMaxDomain("varbinary", ConversionPoint.VARBINARY, (1L << 31) - 1, MAX_BINARY, 1L));
    add(new BinaryDomain("image", ConversionPoint.GRAPHIC, (1L << 31) - 1));
    add(new BooleanDomain("bit", ConversionPoint.BOOLEAN));
    // The identity variants come first, and the plain NUMBER variants with the same names follow
    // below. For bigint, -(1L << 63) and (1L << 63) - 1 equal Long.MIN_VALUE and Long.MAX_VALUE;
    // the long shift matters, because an int shift by 63 would wrap.
    add(new IdentityDomain(new IntegerDomain("int", ConversionPoint.SERIAL_NUMBER, -0x80000000L, 0x7fffffffL)));
    add(new IdentityDomain(new IntegerDomain("smallint", ConversionPoint.SERIAL_NUMBER, -(1 << 15), (1 << 15) - 1)));
    add(new IdentityDomain(new IntegerDomain("tinyint", ConversionPoint.SERIAL_NUMBER, -(1 << 7), (1 << 7) - 1)));
    add(new IdentityDomain(new IntegerDomain("bigint", ConversionPoint.SERIAL_NUMBER, -(1L << 63), (1L << 63) - 1)));
    add(new IntegerDomain("int", ConversionPoint.NUMBER, -0x80000000L, 0x7fffffffL));
    add(new IntegerDomain("smallint", ConversionPoint.NUMBER, -(1 << 15), (1 << 15) - 1));
    add(new IntegerDomain("tinyint", ConversionPoint.NUMBER, -(1 << 7), (1 << 7) - 1));
    add(new IntegerDomain("bigint", ConversionPoint.NUMBER, -(1L << 63), (1L << 63) - 1));
    add(new FloatDomain("real", ConversionPoint.SINGLE_PRECISION, -3.4028234663852886E+38, 3.4028234663852886e+38));
    add(new Number2Domain("decimal", ConversionPoint.BIG_DECIMAL, MAX_PRECISION, MAX_PRECISION, true));
    add(new Number2Domain("dec", ConversionPoint.BIG_DECIMAL, MAX_PRECISION, MAX_PRECISION, true));
    add(new Number2Domain("numeric", ConversionPoint.BIG_DECIMAL, MAX_PRECISION, MAX_PRECISION, true));
    // The identity variants keep precision 38 but fix the scale at 0, while the plain entries
    // above use 38 for both.
    add(new IdentityDomain(new Number2Domain("decimal", ConversionPoint.SERIAL_NUMBER, MAX_PRECISION, 0, true)));
    add(new IdentityDomain(new Number2Domain("dec", ConversionPoint.SERIAL_NUMBER, MAX_PRECISION, 0, true)));
    add(new IdentityDomain(new Number2Domain("numeric", ConversionPoint.SERIAL_NUMBER, MAX_PRECISION, 0, true)));
    add(new Number2Domain("smallmoney", ConversionPoint.MONEY, SMALLMONEY_PRECISION, MONEY_SCALE, false));
    add(new Number2Domain("money", ConversionPoint.MONEY, MONEY_PRECISION, MONEY_SCALE, false));
    add(new TextDomain("text", ConversionPoint.TEXT, (1L << 31) - 1));
    add(new TextDomain("ntext", ConversionPoint.NTEXT, MAX_TEXT));
    add(new SimpleDomain("uniqueidentifier", ConversionPoint.UUID, PhysicalDomainType.TEXT));
    add(new TextDomain("nchar", ConversionPoint.NCHAR, MAX_CHAR, 1L, true));
    add(new TextDomain("char", ConversionPoint.CHAR, MAX_CHAR, 1L, true));
    // varchar and nvarchar take two limits, the max-length bound 2^31 - 1 and MAX_BINARY (8000),
    // in the same way that binary and varbinary do above.
    add(new TextMaxDomain("varchar", ConversionPoint.VARCHAR, (1L << 31) - 1, MAX_BINARY, 1L));
    add(new TextMaxDomain("nvarchar", ConversionPoint.NVARCHAR, (1L << 31) - 1, MAX_BINARY, 1L));
    add(new TextDomain("xml", ConversionPoint.XML, (1L << 31) - 1));
    add(new FractionDomain("datetime", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, TS_FRACTION));
  }

  @Override
  public boolean isSuitable(@NotNull Dbms dbms, @Nullable Version productVersion) {
    // A null version selects this registry, so an unknown server gets the type set without date,
    // time or datetime2.
    return dbms.isMicrosoft() && (productVersion == null || !DataSourceUiUtil.isMsSql2008(productVersion));
  }
}
