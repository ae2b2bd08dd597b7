/*
 * Registers HSQL's column types with the domain registry for the HSQL DBMS, one add call per type
 * name, all inside the constructor. Each domain pairs a type name with a conversion point and its
 * limits. Integer types get signed value ranges, floating types get symmetric ranges, binary and
 * text types get length caps, and time and timestamp get a fractional-second precision. Synonyms
 * such as char and character, or varchar and character varying, are registered separately with
 * identical settings.
 */
package com.intellij.database.dialects.hsql;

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

public class HsqlDomains extends DomainRegistry {
  /**
   * This is the length cap for binary and varbinary; varchar and character varying use their own
   * cap of 32767.
   */
  private static final int MAX_VARCHAR = 8000;
  /**
   * Used as the fractional-second precision for both time and timestamp.
   */
  private static final int MAX_FRACTION = 6;
  /**
   * Shared by the char and character domains.
   */
  private static final int MAX_CHAR = 255;

  public HsqlDomains() {
    super(Dbms.HSQL);

    add(new Number2Domain("numeric", ConversionPoint.BIG_DECIMAL, Integer.MAX_VALUE, Integer.MAX_VALUE, true));
    add(new Number2Domain("decimal", ConversionPoint.BIG_DECIMAL, Integer.MAX_VALUE, Integer.MAX_VALUE, true));
    add(new BinaryDomain("binary", ConversionPoint.BINARY, MAX_VARCHAR, -1, true));
    add(new BinaryDomain("blob", ConversionPoint.BLOB, Integer.MAX_VALUE));
    add(new BinaryDomain("varbinary", ConversionPoint.VARBINARY, MAX_VARCHAR, -1, true));
    add(new BooleanDomain("bit", ConversionPoint.BOOLEAN));
    add(new BooleanDomain("boolean", ConversionPoint.BOOLEAN));
    // The integer ranges equal the Java int, short, byte and long bounds: integer is
    // Integer.MIN..MAX, smallint is -32768..32767, tinyint is -128..127, and bigint is
    // Long.MIN..MAX.
    add(new IntegerDomain("integer", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("smallint", ConversionPoint.NUMBER, -32768, 32767));
    add(new IntegerDomain("tinyint", ConversionPoint.NUMBER, -128, 127));
    // -Float.MAX_VALUE is the most negative finite float, so the range is symmetric around zero
    // rather than starting at Float.MIN_VALUE, which is the smallest positive value.
    add(new FloatDomain("real", ConversionPoint.SINGLE_PRECISION, -Float.MAX_VALUE, Float.MAX_VALUE));
    add(new FloatDomain("float", ConversionPoint.SINGLE_PRECISION, -Double.MAX_VALUE, Double.MAX_VALUE));
    add(new FloatDomain("double", ConversionPoint.DOUBLE_PRECISION, -Double.MAX_VALUE, Double.MAX_VALUE));
    add(new IntegerDomain("bigint", ConversionPoint.NUMBER, Long.MIN_VALUE, Long.MAX_VALUE));
    add(new SimpleDomain("date", ConversionPoint.DATE, PhysicalDomainType.DATE));
    add(new FractionDomain("time", ConversionPoint.TIME, PhysicalDomainType.TIME, MAX_FRACTION, -1, true));
    add(new FractionDomain("timestamp", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, MAX_FRACTION, -1, true));
    add(new TextDomain("clob", ConversionPoint.CLOB, Integer.MAX_VALUE, -1, true));
    add(new TextDomain("longvarchar", ConversionPoint.TEXT, Integer.MAX_VALUE, -1, true));
    add(new TextDomain("char", ConversionPoint.CHAR, MAX_CHAR, -1, true));
    add(new TextDomain("character", ConversionPoint.CHAR, MAX_CHAR, -1, true));
    add(new TextDomain("varchar", ConversionPoint.VARCHAR, 32767L, -1, true));
    add(new TextDomain("character varying", ConversionPoint.VARCHAR, 32767L, -1, true));
  }
}
