/*
 * Builds the table of DB2 column types that the data layer converts values through. The
 * constructor registers one domain per type name, each with a conversion point and a size or value
 * range. Most of the registered domains are library classes. Decfloat gets its own nested domain,
 * which keeps a digit count and uses it for narrowing, compatibility checks and the displayed type
 * name.
 */
package com.intellij.database.dialects.db2;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.DomainRegistry;
import com.intellij.database.data.types.SizeProvider;
import com.intellij.database.data.types.domain.BinaryDomain;
import com.intellij.database.data.types.domain.Cardinality;
import com.intellij.database.data.types.domain.Compatibility;
import com.intellij.database.data.types.domain.Domain;
import com.intellij.database.data.types.domain.FloatDomain;
import com.intellij.database.data.types.domain.FractionDomain;
import com.intellij.database.data.types.domain.IntegerDomain;
import com.intellij.database.data.types.domain.Number2Domain;
import com.intellij.database.data.types.domain.NumberDomain;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.SimpleDomain;
import com.intellij.database.data.types.domain.TextDomain;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Db2Domains extends DomainRegistry {

  private static final short MAX_DB2_GRAPHIC = 127;
  private static final short MAX_DB2_CHAR = 254;
  private static final short MAX_VARGRAPHIC = 16336;
  private static final short MAX_DECIMAL_PRECISION = 31;
  private static final double MIN_DOUBLE = -7.2E75;
  private static final double MAX_DOUBLE = 7.2E75;
  private static final int DB2_MAX_TS_PRECISION = 12;

  private static final int MAX_VARCHAR_LENGTH = 32704;
  private static final int DBCLOB = 1073741823;

  public Db2Domains() {
    super(Dbms.DB2);
    // BLOB and CLOB lengths are bounded only by the int range, while dbclob below gets its own
    // smaller cap.
    add(new BinaryDomain("blob", ConversionPoint.BLOB, Integer.MAX_VALUE));
    add(new IntegerDomain("integer", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("int", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("smallint", ConversionPoint.NUMBER, Short.MIN_VALUE, Short.MAX_VALUE));
    // Vargraphic and graphic share the TEXT_GRAPHIC conversion point and differ only in their
    // length caps of 16336 and 127.
    add(new TextDomain("vargraphic", ConversionPoint.TEXT_GRAPHIC, MAX_VARGRAPHIC, -1, true));
    add(new TextDomain("graphic", ConversionPoint.TEXT_GRAPHIC, MAX_DB2_GRAPHIC, -1, true));
    // Decimal and numeric are both registered with a precision and scale of up to 31.
    add(new Number2Domain("decimal", ConversionPoint.BIG_DECIMAL, MAX_DECIMAL_PRECISION, MAX_DECIMAL_PRECISION, true));
    add(new Number2Domain("numeric", ConversionPoint.BIG_DECIMAL, MAX_DECIMAL_PRECISION, MAX_DECIMAL_PRECISION, true));
    add(new IntegerDomain("bigint", ConversionPoint.NUMBER, Long.MIN_VALUE, Long.MAX_VALUE));
    add(new FloatDomain("double", ConversionPoint.DOUBLE_PRECISION, MIN_DOUBLE, MAX_DOUBLE));
    // Float and real convert through SINGLE_PRECISION but are given the same ±7.2E75 bounds as
    // double.
    add(new FloatDomain("float", ConversionPoint.SINGLE_PRECISION, MIN_DOUBLE, MAX_DOUBLE));
    add(new FloatDomain("real", ConversionPoint.SINGLE_PRECISION, MIN_DOUBLE, MAX_DOUBLE));
    add(new SimpleDomain("date", ConversionPoint.DATE, PhysicalDomainType.DATE));
    add(new FractionDomain("time", ConversionPoint.TIME, PhysicalDomainType.TIME, 0, -1, false));
    add(new FractionDomain("timestamp", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, DB2_MAX_TS_PRECISION, -1, true));
    add(new TextDomain("varchar", ConversionPoint.VARCHAR, MAX_VARCHAR_LENGTH, -1, true));
    add(new TextDomain("clob", ConversionPoint.CLOB, Integer.MAX_VALUE, -1, true));
    add(new TextDomain("dbclob", ConversionPoint.CLOB, DBCLOB, -1, true));
    // Char and character are capped at 254.
    add(new TextDomain("char", ConversionPoint.CHAR, MAX_DB2_CHAR, -1, true));
    add(new TextDomain("character", ConversionPoint.CHAR, MAX_DB2_CHAR, -1, true));
    add(new TextDomain("xml", ConversionPoint.XML, Integer.MAX_VALUE));
    // Decfloat is registered at its 34-digit maximum, so its name() reads "decfloat(34)".
    add(new DecfloatDomain(34));
  }

  /**
   * Models DECFLOAT, whose precision is a digit count rather than a length or a precision-scale
   * pair; myDigits drives cardinality, name and the size chosen when narrowing.
   */
  private static class DecfloatDomain extends NumberDomain {
    private static final int DEFAULT_DIGITS = 16;
    private static final int MAX_DIGITS = 34;
    /**
     * Two allowed digit counts, 16 and 34, each paired with its own limit values; narrowing asks
     * this table for the digit count to use.
     */
    private static final Limits LIMITS = new Limits(
      new Limit(DEFAULT_DIGITS, 384, 384),
      new Limit(MAX_DIGITS, 6143, 6143)
    );

    private final int myDigits;

    protected DecfloatDomain(int digits) {
      // The value range is the full double range, and values convert through DOUBLE_PRECISION.
      super("decfloat", ConversionPoint.DOUBLE_PRECISION, -Double.MAX_VALUE, Double.MAX_VALUE);
      myDigits = digits;
    }

    @Override
    public @NotNull Cardinality cardinality() {
      return new Cardinality.ScalableCardinality(myDigits);
    }

    @Override
    public @NotNull Domain narrow(@NotNull Domain domain) {
      // Number2Domain is tested before the general NumberDomain case. A decimal-like domain yields
      // the digit count LIMITS gives for its maximum precision, any other numeric domain yields 34
      // digits, and a non-numeric domain leaves this domain unchanged.
      DecfloatDomain result = domain instanceof Number2Domain
                              ? new DecfloatDomain(LIMITS.minParameterValue(((Number2Domain)domain).getMaxPrecision()).intValue())
                              : domain instanceof NumberDomain ? new DecfloatDomain(MAX_DIGITS) : this;
      return result;
    }

    @Override
    public @NotNull Domain narrow(@NotNull SizeProvider provider) {
      // Narrows by size alone, mapping the provider's size through LIMITS to a digit count.
      return new DecfloatDomain(LIMITS.minParameterValue(provider.getSize()).intValue());
    }

    @Override
    public @NotNull Compatibility getCompatibility(@NotNull Domain domain) {
      // The DecfloatDomain test must come first, since this class is itself a NumberDomain and
      // would otherwise fall into the lossy branch. Other numeric domains are compatible with
      // loss, and everything else is incompatible.
      Compatibility compatibility = domain instanceof DecfloatDomain
                                    ? Compatibility.full(cardinality(), domain.getLogicType(), getLogicType())
                                    : domain instanceof Number2Domain || domain instanceof NumberDomain ?
                                      Compatibility.compatibleLossy(cardinality(), domain.getLogicType(), getLogicType()) :
                                      Compatibility.uncompatible();
      return compatibility;
    }

    @Override
    public @Nullable Object trim(@NotNull Object o) {
      // Values pass through untouched, with no truncation to the digit count.
      return o;
    }

    @Override
    public @NotNull String name() {
      // The default 16 digits adds no suffix, while any other count is appended, so 34 gives
      // "(34)" after the base name.
      String s = super.name() + (myDigits == DEFAULT_DIGITS ? "" : String.format("(%s)", myDigits));
      return s;
    }
  }
}
