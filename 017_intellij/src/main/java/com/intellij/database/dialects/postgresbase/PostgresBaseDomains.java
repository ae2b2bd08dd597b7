/*
 * Registers the PostgreSQL-family column types, each passed to the DomainRegistry base through
 * add() while the object is constructed. Subclasses supply the numeric precision and scale and the
 * char and varchar length limits, and may add further domains after calling this constructor.
 * Alias names such as int4, float8 and bpchar get the same bounds as their main names.
 * MyZonedDomain wraps an existing FractionDomain with a type-name prefix. Every narrowing rewraps
 * the result, so the prefix survives and name() can print the "WITH TIME ZONE" form.
 */
package com.intellij.database.dialects.postgresbase;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.DomainRegistry;
import com.intellij.database.data.types.SizeProvider;
import com.intellij.database.data.types.domain.BooleanDomain;
import com.intellij.database.data.types.domain.Domain;
import com.intellij.database.data.types.domain.FloatDomain;
import com.intellij.database.data.types.domain.FractionDomain;
import com.intellij.database.data.types.domain.IntegerDomain;
import com.intellij.database.data.types.domain.PgNumber2Domain;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.SimpleDomain;
import com.intellij.database.data.types.domain.TextDomain;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public abstract class PostgresBaseDomains extends DomainRegistry {
  /**
   * Fraction-digit limit shared with subclasses; RedshiftDomains uses it as the maximum for its
   * timestamp domain.
   */
  public static final int MAX_FRACTION = 6;
  /**
   * Value bounds given to the single-precision domains real and float4.
   */
  public static final double MAX_REAL = 1e37;
  public static final double MIN_REAL = -1e37;
  /**
   * Value bounds given to the double-precision domains double precision and float8.
   */
  public static final double MIN_DOUBLE = -1e308;
  public static final double MAX_DOUBLE = 1e308;

  /**
   * super(dbms) must run first, because every add() below registers into the registry it sets up.
   * The limits are not checked here; RedshiftDomains passes 38, 37, 4096 and 65535.
   */
  protected PostgresBaseDomains(@NotNull Dbms dbms, int maxPrecision, int maxScale, int maxChar, int maxVarchar) {
    super(dbms);
    // numeric and decimal get the same precision and scale, so either spelling narrows the same
    // way.
    add(new PgNumber2Domain("numeric", ConversionPoint.BIG_DECIMAL, maxPrecision, maxScale, true));
    add(new PgNumber2Domain("decimal", ConversionPoint.BIG_DECIMAL, maxPrecision, maxScale, true));
    // Integer bounds reuse the Java primitive ranges: integer/int4 use int, smallint/int2 use
    // short (-32768..32767), and bigint/int8 use long.
    add(new IntegerDomain("integer", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("int4", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("smallint", ConversionPoint.NUMBER, Short.MIN_VALUE, Short.MAX_VALUE));
    add(new IntegerDomain("int2", ConversionPoint.NUMBER, Short.MIN_VALUE, Short.MAX_VALUE));
    add(new IntegerDomain("bigint", ConversionPoint.NUMBER, Long.MIN_VALUE, Long.MAX_VALUE));
    add(new IntegerDomain("int8", ConversionPoint.NUMBER, Long.MIN_VALUE, Long.MAX_VALUE));
    add(new FloatDomain("double precision", ConversionPoint.DOUBLE_PRECISION, MIN_DOUBLE, MAX_DOUBLE));
    add(new FloatDomain("float8", ConversionPoint.DOUBLE_PRECISION, MIN_DOUBLE, MAX_DOUBLE));
    add(new FloatDomain("real", ConversionPoint.SINGLE_PRECISION, MIN_REAL, MAX_REAL));
    add(new FloatDomain("float4", ConversionPoint.SINGLE_PRECISION, MIN_REAL, MAX_REAL));
    add(new SimpleDomain("date", ConversionPoint.DATE, PhysicalDomainType.DATE));
    // text gets Integer.MAX_VALUE as its limit, while the fixed and varying character types below
    // take the limits passed in by the subclass.
    add(new TextDomain("text", ConversionPoint.TEXT, Integer.MAX_VALUE));
    add(new TextDomain("char", ConversionPoint.CHAR, maxChar, -1, true));
    add(new TextDomain("bpchar", ConversionPoint.CHAR, maxChar, -1, true));
    add(new TextDomain("character", ConversionPoint.CHAR, maxChar, -1, true));
    add(new TextDomain("varchar", ConversionPoint.VARCHAR, maxVarchar, -1, true));
    add(new TextDomain("character varying", ConversionPoint.VARCHAR, maxVarchar, -1, true));
    add(new BooleanDomain("boolean", ConversionPoint.BOOLEAN));
    add(new BooleanDomain("bool", ConversionPoint.BOOLEAN));
  }

  /**
   * Copies the name, conversion point, domain type, maximum, default value and narrowable flag
   * from the wrapped domain, and adds only the prefix.
   */
  public static class MyZonedDomain extends FractionDomain {
    private final String myPrefix;

    public MyZonedDomain(@NotNull FractionDomain delegee, @NotNull String prefix) {
      super(delegee.simpleName(), delegee.getPoint(), delegee.getDomainType(), delegee.getMax(), delegee.getDefaultValue(),
            delegee.isNarrowable());
      myPrefix = prefix;
    }

    @NotNull
    @Override
    public Domain narrow(@NotNull Domain o) {
      // The base narrowing result is rewrapped with the same prefix; returning it directly would
      // drop the prefix and the custom name(). The cast requires super.narrow to return a
      // FractionDomain.
      MyZonedDomain domain = new MyZonedDomain((FractionDomain)super.narrow(o), myPrefix);
      return domain;
    }

    @NotNull
    @Override
    public Domain narrow(@NotNull SizeProvider size) {
      MyZonedDomain domain = new MyZonedDomain((FractionDomain)super.narrow(size), myPrefix);
      return domain;
    }

    // Parametrized form is written as e.g. "TIMESTAMP(n) WITH TIME ZONE"
    @NotNull
    @Override
    public String name() {
      // With prefix "timestamp" and getMax() 3, this gives "TIMESTAMP(3) WITH TIME ZONE"; if
      // shouldParametrize() is false, the inherited name is returned.
      String string = shouldParametrize() ? StringUtil.toUpperCase(myPrefix) + "(" + getMax() + ") WITH TIME ZONE" :
                      super.name();
      return string;
    }
  }
}
