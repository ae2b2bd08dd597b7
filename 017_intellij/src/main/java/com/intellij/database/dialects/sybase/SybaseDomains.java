/*
 * Builds the Sybase type registry. The constructor passes Dbms.SYBASE to DomainRegistry and adds
 * one domain per type name. Each domain pairs the name with a ConversionPoint and with length,
 * precision, scale or value limits taken from the class constants. Synonyms such as
 * varchar/character varying, int/integer and decimal/numeric receive identical settings.
 */
package com.intellij.database.dialects.sybase;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.DomainRegistry;
import com.intellij.database.data.types.domain.BinaryDomain;
import com.intellij.database.data.types.domain.BooleanDomain;
import com.intellij.database.data.types.domain.FloatDomain;
import com.intellij.database.data.types.domain.FractionDomain;
import com.intellij.database.data.types.domain.IntegerDomain;
import com.intellij.database.data.types.domain.Number2Domain;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.SimpleDomain;
import com.intellij.database.data.types.domain.TextDomain;

public class SybaseDomains extends DomainRegistry {

  private static final double MAX_FLOAT = 1.0E+307;
  private static final double MIN_FLOAT = -1.0E+308;
  /**
   * Both money types keep four fractional digits; smallmoney allows 10 digits in total and money
   * allows 19.
   */
  private static final int MONEY_SCALE = 4;
  private static final int MAX_VARCHAR = 16384;
  private static final int MAX_UNIVARCHAR = 8192;
  private static final int SMALLMONEY_PRECISION = 10;
  private static final int MAX_PRECISION = 126;
  private static final int MONEY_PRECISION = 19;
  private static final int MAX_TS_FRACTION = 6;

  public SybaseDomains() {
    super(Dbms.SYBASE);

    // The range starts at 0, and the upper limit comes from CommonLimits rather than from a
    // literal.
    add(new IntegerDomain("unsigned bigint", ConversionPoint.UNSIGNED_NUMBER, 0, CommonLimits.BIGINT_UNSIGNED_MAX));

    // The plain character types, and the binary and varbinary types below, share MAX_VARCHAR of
    // 16384. univarchar, unichar and nchar use MAX_UNIVARCHAR of 8192, half that length.
    add(new TextDomain("varchar", ConversionPoint.VARCHAR, MAX_VARCHAR, -1, true));
    add(new TextDomain("character varying", ConversionPoint.VARCHAR, MAX_VARCHAR, -1, true));
    add(new TextDomain("char", ConversionPoint.CHAR, MAX_VARCHAR, -1, true));
    add(new TextDomain("univarchar", ConversionPoint.NVARCHAR, MAX_UNIVARCHAR, -1, true));
    add(new TextDomain("character", ConversionPoint.CHAR, MAX_VARCHAR, -1, true));
    add(new TextDomain("unichar", ConversionPoint.NCHAR, MAX_UNIVARCHAR, -1, true));
    add(new TextDomain("nchar", ConversionPoint.NCHAR, MAX_UNIVARCHAR, -1, true));
    add(new TextDomain("text", ConversionPoint.TEXT, 2147483647L));

    add(new Number2Domain("smallmoney", ConversionPoint.MONEY, SMALLMONEY_PRECISION, MONEY_SCALE, false));
    // Both limits for decimal and numeric are MAX_PRECISION, 126.
    add(new Number2Domain("decimal", ConversionPoint.BIG_DECIMAL, MAX_PRECISION, MAX_PRECISION, true));
    add(new Number2Domain("numeric", ConversionPoint.BIG_DECIMAL, MAX_PRECISION, MAX_PRECISION, true));
    add(new Number2Domain("money", ConversionPoint.MONEY, MONEY_PRECISION, MONEY_SCALE, false));
    add(new IntegerDomain("bigint", ConversionPoint.NUMBER, -9.223372036854776E18, 9.223372036854776E18));
    add(new FloatDomain("real", ConversionPoint.SINGLE_PRECISION, MIN_FLOAT, MAX_FLOAT));
    add(new FloatDomain("float", ConversionPoint.DOUBLE_PRECISION, -1.7976931348623157E308, Double.MAX_VALUE));

    add(new BinaryDomain("binary", ConversionPoint.BINARY, MAX_VARCHAR, -1, true));
    add(new BinaryDomain("varbinary", ConversionPoint.VARBINARY, MAX_VARCHAR, -1, true));
    add(new BinaryDomain("image", ConversionPoint.GRAPHIC, 2147483647L));

    add(new BooleanDomain("bit", ConversionPoint.BOOLEAN));

    add(new IntegerDomain("int", ConversionPoint.NUMBER, -2.147483648E09, 2.147483647E09));
    add(new IntegerDomain("integer", ConversionPoint.NUMBER, -2.147483648E09, 2.147483647E09));
    add(new IntegerDomain("smallint", ConversionPoint.NUMBER, -32768.0, 32767.0));
    // tinyint is unsigned here, spanning 0 to 255, unlike the signed smallint and int ranges.
    add(new IntegerDomain("tinyint", ConversionPoint.NUMBER, 0.0, 255.0));
    add(new FloatDomain("double precision", ConversionPoint.DOUBLE_PRECISION, -1.7976931348623157E308, Double.MAX_VALUE));
    add(new SimpleDomain("date", ConversionPoint.DATE, PhysicalDomainType.DATE));
    add(new FractionDomain("time", ConversionPoint.TIME, PhysicalDomainType.TIME, 0, -1, false));
    // datetime takes MAX_TS_FRACTION, 6, through the short constructor, while time uses the
    // explicit 0, -1, false form.
    add(new FractionDomain("datetime", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, MAX_TS_FRACTION));
  }
}
