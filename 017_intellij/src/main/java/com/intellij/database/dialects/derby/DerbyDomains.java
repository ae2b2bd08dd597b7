/*
 * Registers the Derby column types that values are converted through. The constructor adds one
 * domain per type name, each with its conversion point and size or value range.
 */
package com.intellij.database.dialects.derby;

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

public class DerbyDomains extends DomainRegistry {
  /**
   * Length cap for varchar, 32672.
   */
  private static final int MAX_VARCHAR = 32672;
  private static final int MAX_PRECISION = 31;
  /**
   * Fractional-second digits for timestamp, 6.
   */
  private static final int TS_FRACTION = 6;
  /**
   * Length cap for char, 254.
   */
  private static final int MAX_CHAR = 254;

  public DerbyDomains() {
    super(Dbms.DERBY);
    // Boolean gets its own BOOLEAN conversion point.
    add(new BooleanDomain("boolean", ConversionPoint.BOOLEAN));
    add(new IntegerDomain("integer", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("smallint", ConversionPoint.NUMBER, Short.MIN_VALUE, Short.MAX_VALUE));
    // Decimal and numeric both allow a precision and scale of up to 31.
    add(new Number2Domain("decimal", ConversionPoint.BIG_DECIMAL, MAX_PRECISION, MAX_PRECISION, true));
    add(new Number2Domain("numeric", ConversionPoint.BIG_DECIMAL, MAX_PRECISION, MAX_PRECISION, true));
    add(new IntegerDomain("bigint", ConversionPoint.NUMBER, Long.MIN_VALUE, Long.MAX_VALUE));
    // Float and real are bounded by the float range, while double spans the full double range.
    add(new FloatDomain("float", ConversionPoint.SINGLE_PRECISION, -Float.MAX_VALUE, Float.MAX_VALUE));
    add(new FloatDomain("real", ConversionPoint.SINGLE_PRECISION, -Float.MAX_VALUE, Float.MAX_VALUE));
    add(new FloatDomain("double", ConversionPoint.DOUBLE_PRECISION, -Double.MAX_VALUE, Double.MAX_VALUE));
    add(new SimpleDomain("date", ConversionPoint.DATE, PhysicalDomainType.DATE));
    add(new FractionDomain("time", ConversionPoint.TIME, PhysicalDomainType.TIME, 0, -1, false));
    // Timestamp uses the shorter constructor, giving only the 6 fractional digits.
    add(new FractionDomain("timestamp", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, TS_FRACTION));
    add(new TextDomain("varchar", ConversionPoint.VARCHAR, MAX_VARCHAR, -1, true));
    add(new BinaryDomain("blob", ConversionPoint.BLOB, Integer.MAX_VALUE));
    // Clob is capped only by the int range and uses the shorter constructor, unlike varchar and
    // char.
    add(new TextDomain("clob", ConversionPoint.CLOB, Integer.MAX_VALUE));
    add(new TextDomain("char", ConversionPoint.CHAR, MAX_CHAR, -1, true));
  }
}
