/*
 * Registers the Exasol column types with the shared domain registry. Each add call pairs a type
 * name with a conversion point and its limits. The integer ranges come from decimal digit counts
 * through calculateMaxValue. Geometry and the two interval types use nested text-like domains that
 * widen compatibility only with their own kind.
 */
package com.intellij.database.dialects.exasol;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.DomainRegistry;
import com.intellij.database.data.types.domain.BooleanDomain;
import com.intellij.database.data.types.domain.Compatibility;
import com.intellij.database.data.types.domain.Domain;
import com.intellij.database.data.types.domain.FloatDomain;
import com.intellij.database.data.types.domain.FractionDomain;
import com.intellij.database.data.types.domain.IntegerDomain;
import com.intellij.database.data.types.domain.Number2Domain;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.SimpleDomain;
import com.intellij.database.data.types.domain.TextDomain;
import com.intellij.database.data.types.domain.TextLikeDomain;
import com.intellij.openapi.util.text.StringUtil;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

public class ExasolDomains extends DomainRegistry {
  /**
   * CHAR is capped at 2000 characters, VARCHAR at 2,000,000 characters, and DECIMAL precision at
   * 36 digits.
   */
  private static final int MAX_CHAR = 2000;
  private static final int MAX_VARCHAR = 2000000;
  private static final int MAX_PRECISION = 36;

  /**
   * BIGINT_MAX is 10^36 - 1 and INTEGER_MAX is 10^18 - 1, both stored as doubles, which cannot
   * hold every digit and so round them to the nearest representable value. SMALLINT_MAX,
   * 999,999,999, fits exactly in an int.
   */
  private static final double BIGINT_MAX =calculateMaxValue(36).doubleValue();
  private static final double INTEGER_MAX = calculateMaxValue(18).doubleValue();
  private static final int SMALLINT_MAX = calculateMaxValue(9).intValue();

  public ExasolDomains() {
    super(Dbms.EXASOL);
    // Each integer range is symmetric around zero, running from the negated maximum up to the
    // maximum.
    add(new IntegerDomain("bigint", ConversionPoint.NUMBER, -BIGINT_MAX, BIGINT_MAX));
    add(new IntegerDomain("integer", ConversionPoint.NUMBER, -INTEGER_MAX, INTEGER_MAX));
    add(new IntegerDomain("smallint", ConversionPoint.NUMBER, -SMALLINT_MAX, SMALLINT_MAX));
    add(new BooleanDomain("boolean", ConversionPoint.BOOLEAN));
    add(new TextDomain("char", ConversionPoint.CHAR, MAX_CHAR, 1L, true));
    add(new TextDomain("varchar", ConversionPoint.CHAR, MAX_VARCHAR, -1L, true));
    add(new SimpleDomain("date", ConversionPoint.DATE, PhysicalDomainType.DATE));
    add(new Number2Domain("decimal", ConversionPoint.BIG_DECIMAL, MAX_PRECISION, MAX_PRECISION, true));
    // Both floating types accept the full range of a Java double.
    add(new FloatDomain("double precision", ConversionPoint.DOUBLE_PRECISION, -Double.MAX_VALUE, Double.MAX_VALUE));
    add(new FloatDomain("float", ConversionPoint.DOUBLE_PRECISION, -Double.MAX_VALUE, Double.MAX_VALUE));
    add(new FractionDomain("timestamp", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, 3, 3, false));
    add(new FractionDomain("timestamp with local time zone", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, 3, 3, false));
    add(new GeometryDomain());
    add(new IntervalDomain("interval day to second"));
    add(new IntervalDomain("interval year to month"));
  }

  // largest value with the given number of decimal digits
  private static @NotNull BigInteger calculateMaxValue(int precision) {
    // For precision 9 this computes 10^9 - 1 = 999,999,999, which is the smallint bound.
    return BigInteger.TEN.pow(precision).subtract(BigInteger.ONE);
  }

  private static class GeometryDomain extends TextLikeDomain {
    protected GeometryDomain() {
      super("geometry", ConversionPoint.GEOMETRY, PhysicalDomainType.TEXT);
    }

    @Override
    public @NotNull Compatibility getCompatibility(@NotNull Domain domain) {
      // Any two geometry domains are fully compatible with each other, and every other pairing
      // uses the base text-like rules.
      return domain instanceof GeometryDomain
             ? Compatibility.full(cardinality(), domain.getLogicType(), getLogicType())
             : super.getCompatibility(domain);
    }
  }

  private static class IntervalDomain extends TextLikeDomain {
    protected IntervalDomain(@NotNull String name) {
      super(name, ConversionPoint.INTERVAL, PhysicalDomainType.TEXT);
    }

    @Override
    public @NotNull Compatibility getCompatibility(@NotNull Domain domain) {
      // Both interval types share this class, so the name is compared as well. "interval day to
      // second" against "interval year to month" therefore falls back to the base rules instead of
      // full compatibility.
      return domain instanceof IntervalDomain && StringUtil.equals(domain.name(), name())
             ? Compatibility.full(cardinality(), domain.getLogicType(), getLogicType())
             : super.getCompatibility(domain);
    }
  }
}
