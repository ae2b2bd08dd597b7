/*
 * Builds the type registry for SQLite. The constructor passes Dbms.SQLITE to DomainRegistry and
 * then adds one domain per recognized type name. Each domain pairs the name with a ConversionPoint
 * and, for numbers and text, with value or length limits. Synonyms such as integer/int,
 * bigint/int8 and float/real get identical entries. Date, datetime and blob are given
 * PhysicalDomainType.TEXT, so those values are stored as text.
 */
package com.intellij.database.dialects.sqlite;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.DomainRegistry;
import com.intellij.database.data.types.domain.BinaryDomain;
import com.intellij.database.data.types.domain.BooleanDomain;
import com.intellij.database.data.types.domain.FloatDomain;
import com.intellij.database.data.types.domain.FractionDomain;
import com.intellij.database.data.types.domain.IntegerDomain;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.SimpleDomain;
import com.intellij.database.data.types.domain.TextDomain;

public class SqliteDomains extends DomainRegistry {
  /**
   * Length limits for the character domains below: char and character share MAX_CHAR, and nvarchar
   * reuses MAX_VARCHAR.
   */
  private static final int MAX_CHAR = 20;
  private static final int MAX_NCHAR = 55;
  private static final int MAX_VARCHAR = 255;
  
  public SqliteDomains() {
    super(Dbms.SQLITE);
    
    // Bounds are doubles: -2.147483648E09 to 2.147483647E09 is exactly the 32-bit int range, and
    // the bigint/int8 pair is the 64-bit long range as the nearest doubles.
    add(new IntegerDomain("integer", ConversionPoint.NUMBER, -2.147483648E09, 2.147483647E09));
    add(new IntegerDomain("int", ConversionPoint.NUMBER, -2.147483648E09, 2.147483647E09));
    add(new IntegerDomain("bigint", ConversionPoint.NUMBER, -9.223372036854776E18, 9.223372036854776E18));
    add(new IntegerDomain("int8", ConversionPoint.NUMBER, -9.223372036854776E18, 9.223372036854776E18));
    add(new BooleanDomain("boolean", ConversionPoint.BOOLEAN_NUMBER));
    add(new IntegerDomain("smallint", ConversionPoint.NUMBER, -32768.0, 32767.0));
    add(new IntegerDomain("int2", ConversionPoint.NUMBER, -32768.0, 32767.0));
    add(new IntegerDomain("tinyint", ConversionPoint.NUMBER, -128.0, 127.0));
    // The lower bound is the negation of Double.MAX_VALUE, so the range is symmetric; float and
    // real instead use the magnitude of Float.MAX_VALUE.
    add(new FloatDomain("double precision", ConversionPoint.DOUBLE_PRECISION, -1.7976931348623157E308, Double.MAX_VALUE));
    add(new FloatDomain("double", ConversionPoint.DOUBLE_PRECISION, -1.7976931348623157E308, Double.MAX_VALUE));
    add(new FloatDomain("float", ConversionPoint.SINGLE_PRECISION, -3.4028234663852886E38, 3.4028234663852886E38));
    add(new FloatDomain("real", ConversionPoint.SINGLE_PRECISION, -3.4028234663852886E38, 3.4028234663852886E38));
    add(new TextDomain("text", ConversionPoint.TEXT, 0L, 2147483647L, false));
    add(new TextDomain("clob", ConversionPoint.TEXT, 0L, 2147483647L, false));
    add(new SimpleDomain("date", ConversionPoint.TEXT_DATE, PhysicalDomainType.TEXT));
    add(new FractionDomain("datetime", ConversionPoint.TEXT_TIMESTAMP, PhysicalDomainType.TEXT, 0, -1, false));
    add(new BinaryDomain("blob", ConversionPoint.BLOB_TEXT, PhysicalDomainType.TEXT, 2147483647L, -1L, false));
    add(new TextDomain("char", ConversionPoint.CHAR, MAX_CHAR, -1L, true));
    add(new TextDomain("character", ConversionPoint.CHAR, MAX_CHAR, -1L, true));
    add(new TextDomain("nchar", ConversionPoint.NCHAR, MAX_NCHAR));
    add(new TextDomain("varchar", ConversionPoint.VARCHAR, MAX_VARCHAR));
    add(new TextDomain("nvarchar", ConversionPoint.NVARCHAR, MAX_VARCHAR));
    // numeric is registered as a float domain with the full double range and the NUMBER conversion
    // point, not as a fixed-scale decimal.
    add(new FloatDomain("numeric", ConversionPoint.NUMBER, -1.7976931348623157E308, Double.MAX_VALUE));
  }
}
