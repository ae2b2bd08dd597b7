/*
 * Registers the column types the H2 data editor knows. Each type name is mapped to a domain that
 * fixes its conversion point and its value range or size. The constructor adds every domain into
 * the DomainRegistry base for Dbms.H2, giving synonyms such as int, integer and int4 separate
 * entries with identical settings. The identity type is wrapped in a nested IdentityDomain
 * subclass, which keeps the wrapped integer domain's name and suitability test and wraps narrowed
 * copies the same way.
 */
package com.intellij.database.dialects.h2;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.DomainRegistry;
import com.intellij.database.data.types.domain.BinaryDomain;
import com.intellij.database.data.types.domain.BooleanDomain;
import com.intellij.database.data.types.domain.Domain;
import com.intellij.database.data.types.domain.FloatDomain;
import com.intellij.database.data.types.domain.FractionDomain;
import com.intellij.database.data.types.domain.IdentityDomain;
import com.intellij.database.data.types.domain.IntegerDomain;
import com.intellij.database.data.types.domain.Number2Domain;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.SimpleDomain;
import com.intellij.database.data.types.domain.TextDomain;
import com.intellij.database.datagrid.mutating.ColumnDescriptor;

import org.jetbrains.annotations.NotNull;

public class H2Domains extends DomainRegistry {
  /**
   * Nine fractional-second digits, shared by the timestamp, datetime and smalldatetime entries.
   */
  private static final int TS_FRACTION = 9;

  public H2Domains() {
    super(Dbms.H2);

    // The exact numeric aliases all convert through BigDecimal and pass Integer.MAX_VALUE for both
    // numeric limits.
    add(new Number2Domain("decimal", ConversionPoint.BIG_DECIMAL, Integer.MAX_VALUE, Integer.MAX_VALUE, true));
    add(new Number2Domain("dec", ConversionPoint.BIG_DECIMAL, Integer.MAX_VALUE, Integer.MAX_VALUE, true));
    add(new Number2Domain("number", ConversionPoint.BIG_DECIMAL, Integer.MAX_VALUE, Integer.MAX_VALUE, true));
    add(new Number2Domain("numeric", ConversionPoint.BIG_DECIMAL, Integer.MAX_VALUE, Integer.MAX_VALUE, true));

    // All binary aliases use 2147483647, the int maximum written as a long, as their size limit.
    // Most convert as plain BINARY, while oid, varbinary and blob each get their own conversion
    // point.
    add(new BinaryDomain("binary", ConversionPoint.BINARY, 2147483647L, -1, true));
    add(new BinaryDomain("tinyblob", ConversionPoint.BINARY, 2147483647L, -1, true));
    add(new BinaryDomain("mediumblob", ConversionPoint.BINARY, 2147483647L, -1, true));
    add(new BinaryDomain("longblob", ConversionPoint.BINARY, 2147483647L, -1, true));
    add(new BinaryDomain("oid", ConversionPoint.BINARY_ID, 2147483647L, -1, true));
    add(new BinaryDomain("varbinary", ConversionPoint.VARBINARY, 2147483647L, -1, true));
    add(new BinaryDomain("blob", ConversionPoint.BLOB, 2147483647L, -1, true));

    add(new BooleanDomain("boolean", ConversionPoint.BOOLEAN));
    add(new BooleanDomain("bit", ConversionPoint.BOOLEAN));
    add(new BooleanDomain("bool", ConversionPoint.BOOLEAN));

    // Ranges follow storage width. The int family covers 32-bit values, smallint and int2 cover
    // 16-bit, tinyint is signed from -128 to 127, and bigint and int8 cover 64-bit. Year reuses
    // the 16-bit range but converts through YEAR.
    add(new IntegerDomain("int", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("integer", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("int4", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("signed", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("mediumint", ConversionPoint.NUMBER, Integer.MIN_VALUE, Integer.MAX_VALUE));
    add(new IntegerDomain("smallint", ConversionPoint.NUMBER, Short.MIN_VALUE, Short.MAX_VALUE));
    add(new IntegerDomain("int2", ConversionPoint.NUMBER, Short.MIN_VALUE, Short.MAX_VALUE));
    add(new IntegerDomain("year", ConversionPoint.YEAR, Short.MIN_VALUE, Short.MAX_VALUE));
    add(new IntegerDomain("tinyint", ConversionPoint.NUMBER, Byte.MIN_VALUE, Byte.MAX_VALUE));
    add(new IntegerDomain("bigint", ConversionPoint.NUMBER, Long.MIN_VALUE, Long.MAX_VALUE));
    add(new IntegerDomain("int8", ConversionPoint.NUMBER, Long.MIN_VALUE, Long.MAX_VALUE));
    // Identity is a 64-bit integer with a serial-number conversion point, wrapped so that identity
    // behaviour is layered on it.
    add(new MyIdentityDomain(new IntegerDomain("identity", ConversionPoint.SERIAL_NUMBER, Long.MIN_VALUE, Long.MAX_VALUE)));

    add(new FloatDomain("double", ConversionPoint.DOUBLE_PRECISION, -Double.MAX_VALUE, Double.MAX_VALUE));
    add(new FloatDomain("float8", ConversionPoint.DOUBLE_PRECISION, -Double.MAX_VALUE, Double.MAX_VALUE));
    // The float type converts as single precision but keeps the double range, while real and
    // float4 use the float range.
    add(new FloatDomain("float", ConversionPoint.SINGLE_PRECISION, -Double.MAX_VALUE, Double.MAX_VALUE));
    add(new FloatDomain("real", ConversionPoint.SINGLE_PRECISION, -Float.MAX_VALUE, Float.MAX_VALUE));
    add(new FloatDomain("float4", ConversionPoint.SINGLE_PRECISION, -Float.MAX_VALUE, Float.MAX_VALUE));

    add(new SimpleDomain("date", ConversionPoint.DATE, PhysicalDomainType.DATE));
    // Time uses the longer constructor with 0, -1 and false, while the timestamp entries pass only
    // TS_FRACTION.
    add(new FractionDomain("time", ConversionPoint.TIME, PhysicalDomainType.TIME, 0, -1, false));
    add(new FractionDomain("timestamp", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, TS_FRACTION));
    add(new FractionDomain("datetime", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, TS_FRACTION));
    add(new FractionDomain("smalldatetime", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, TS_FRACTION));

    // Every text alias shares the same int-maximum size limit. The national variants map to the
    // NTEXT, NVARCHAR or NCHAR conversion points, and clob to CLOB.
    add(new TextDomain("tinytext", ConversionPoint.TEXT, 2147483647L, -1, true));
    add(new TextDomain("text", ConversionPoint.TEXT, 2147483647L, -1, true));
    add(new TextDomain("mediumtext", ConversionPoint.TEXT, 2147483647L, -1, true));
    add(new TextDomain("ntext", ConversionPoint.NTEXT, 2147483647L, -1, true));
    add(new TextDomain("clob", ConversionPoint.CLOB, 2147483647L, -1, true));
    add(new TextDomain("nclob", ConversionPoint.NTEXT, 2147483647L, -1, true));
    add(new TextDomain("longvarchar", ConversionPoint.TEXT, 2147483647L, -1, true));
    add(new TextDomain("varchar", ConversionPoint.VARCHAR, 2147483647L, -1, true));
    add(new TextDomain("varchar2", ConversionPoint.VARCHAR, 2147483647L, -1, true));
    add(new TextDomain("varchar_ignorecase", ConversionPoint.VARCHAR, 2147483647L, -1, true));
    add(new TextDomain("nvarchar", ConversionPoint.NVARCHAR, 2147483647L, -1, true));
    add(new TextDomain("nvarchar2", ConversionPoint.NVARCHAR, 2147483647L, -1, true));
    add(new TextDomain("character", ConversionPoint.CHAR, 2147483647L, -1, true));
    add(new TextDomain("char", ConversionPoint.CHAR, 2147483647L, -1, true));
    add(new TextDomain("nchar", ConversionPoint.NCHAR, 2147483647L, -1, true));

    // Image is treated as binary data but converted through the GRAPHIC conversion point.
    add(new BinaryDomain("image", ConversionPoint.GRAPHIC, 2147483647L, -1, true));
  }

  private static class MyIdentityDomain extends IdentityDomain {
    MyIdentityDomain(@NotNull Domain domain) {
      super(domain);
    }

    @Override
    @NotNull
    public String name() {
      // Reports the wrapped domain's name, so this entry stays "identity".
      return unwrap().name();
    }

    @Override
    public boolean isSuitable(@NotNull ColumnDescriptor descriptor) {
      // Column matching is delegated unchanged to the wrapped integer domain.
      return unwrap().isSuitable(descriptor);
    }

    @Override
    @NotNull
    protected IdentityDomain createDomain(@NotNull Domain narrowed) {
      // Narrowing must return this subclass again, or the narrowed copy would lose the delegated
      // name and suitability test.
      return new MyIdentityDomain(narrowed);
    }
  }
}
