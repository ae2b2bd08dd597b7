/*
 * Registers the data type domains for an unknown DBMS. Each add maps a type name to a conversion
 * point plus size or value bounds, grouped as binary, boolean, integer, decimal, floating, date
 * and time, and text types. isSuitable returns true for any DBMS and version, so this registry
 * matches every product it is asked about.
 */
package com.intellij.database.dialects.generic;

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
import com.intellij.database.util.Version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericDomains extends DomainRegistry {
  /**
   * Caps char and nchar lengths, and half of it caps binary.
   */
  private static final int MAX_CHAR = 255;
  /**
   * Fraction limit given to timestamp; time gets 0 in the same position.
   */
  private static final int MAX_TS_FRACTION = 12;
  /**
   * Passed as both numeric bounds of decimal and numeric.
   */
  private static final int MAX_PRECISION = 32;

  public GenericDomains() {
    super(Dbms.UNKNOWN);
    // Integer division makes MAX_CHAR / 2 equal 127.
    add(new BinaryDomain("binary", ConversionPoint.BINARY, MAX_CHAR / 2, -1, true));
    add(new BinaryDomain("blob", ConversionPoint.BLOB, Integer.MAX_VALUE));
    add(new BinaryDomain("varbinary", ConversionPoint.VARBINARY, Short.MAX_VALUE, -1, true));
    // Shares the BLOB conversion point with blob, just as long varchar shares CLOB with clob.
    add(new BinaryDomain("long varbinary", ConversionPoint.BLOB, Integer.MAX_VALUE, -1, true));

    add(new BooleanDomain("bool", ConversionPoint.BOOLEAN));
    add(new BooleanDomain("boolean", ConversionPoint.BOOLEAN));

    // int and integer are aliases with the same 32-bit signed bounds; tinyint is signed, -128 to
    // 127.
    add(new IntegerDomain("int", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("integer", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("smallint", ConversionPoint.NUMBER, Short.MIN_VALUE, Short.MAX_VALUE));
    add(new IntegerDomain("tinyint", ConversionPoint.NUMBER, -128, 127));
    add(new IntegerDomain("bigint", ConversionPoint.NUMBER, Long.MIN_VALUE, Long.MAX_VALUE));

    add(new Number2Domain("decimal", ConversionPoint.BIG_DECIMAL, MAX_PRECISION, MAX_PRECISION, true));
    add(new Number2Domain("numeric", ConversionPoint.BIG_DECIMAL, MAX_PRECISION, MAX_PRECISION, true));

    add(new FloatDomain("double precision", ConversionPoint.DOUBLE_PRECISION, -Double.MAX_VALUE, Double.MAX_VALUE));
    // float converts as single precision but keeps the full double range, while real is bounded by
    // Float.MAX_VALUE.
    add(new FloatDomain("float", ConversionPoint.SINGLE_PRECISION, -Double.MAX_VALUE, Double.MAX_VALUE));
    add(new FloatDomain("real", ConversionPoint.SINGLE_PRECISION, -Float.MAX_VALUE, Float.MAX_VALUE));

    add(new SimpleDomain("date", ConversionPoint.DATE, PhysicalDomainType.DATE));

    // time gets 0 and false where timestamp gets MAX_TS_FRACTION and true.
    add(new FractionDomain("time", ConversionPoint.TIME, PhysicalDomainType.TIME, 0, -1, false));
    add(new FractionDomain("timestamp", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, MAX_TS_FRACTION, -1, true));

    // These four text types have no extra length arguments and are bounded only by
    // Integer.MAX_VALUE.
    add(new TextDomain("text", ConversionPoint.TEXT, Integer.MAX_VALUE));
    add(new TextDomain("ntext", ConversionPoint.NTEXT, Integer.MAX_VALUE));
    add(new TextDomain("clob", ConversionPoint.CLOB, Integer.MAX_VALUE));
    add(new TextDomain("xml", ConversionPoint.XML, Integer.MAX_VALUE));

    // Fixed-width char and nchar are capped at 255, while varchar and nvarchar allow up to
    // Integer.MAX_VALUE.
    add(new TextDomain("char", ConversionPoint.CHAR, MAX_CHAR, -1, true));
    add(new TextDomain("nchar", ConversionPoint.NCHAR, MAX_CHAR, -1, true));
    add(new TextDomain("varchar", ConversionPoint.VARCHAR, Integer.MAX_VALUE, -1, true));
    add(new TextDomain("long varchar", ConversionPoint.CLOB, Integer.MAX_VALUE, -1, true));
    add(new TextDomain("nvarchar", ConversionPoint.NVARCHAR, Integer.MAX_VALUE, -1, true));
  }

  @Override
  public boolean isSuitable(@NotNull Dbms dbms, @Nullable Version productVersion) {
    return true;
  }
}
