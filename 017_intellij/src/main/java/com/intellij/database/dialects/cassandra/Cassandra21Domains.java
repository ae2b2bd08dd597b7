/*
 * Registers the CQL column types known to Cassandra before 2.2, mapping each type name to a domain
 * with a conversion point and, for numbers and text, a value range or length limit. The
 * constructor fills the registry once; subclasses call it implicitly and then add newer types on
 * top. isSuitable picks which registry in this family applies to a server version, and each of the
 * three shown accepts a null version.
 */
package com.intellij.database.dialects.cassandra;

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

public class Cassandra21Domains extends DomainRegistry {
  public Cassandra21Domains() {
    super(Dbms.CASSANDRA);
    // Text and binary lengths are capped at Integer.MAX_VALUE, the largest int.
    add(new TextDomain("ascii", ConversionPoint.TEXT, 2147483647L));
    // The 64-bit long range is given as doubles, so the bounds are rounded to about ±9.22e18
    // rather than exact.
    add(new IntegerDomain("bigint", ConversionPoint.NUMBER, -9.223372036854776E18D, 9.223372036854776E18D));
    add(new BinaryDomain("blob", ConversionPoint.BLOB, 2147483647L));
    add(new BooleanDomain("boolean", ConversionPoint.BOOLEAN));
    // Precision and scale are both set to Integer.MAX_VALUE.
    add(new Number2Domain("decimal", ConversionPoint.BIG_DECIMAL, 2147483647, 2147483647, false));
    add(new FloatDomain("double", ConversionPoint.DOUBLE_PRECISION, -1.7976931348623157E308D, 1.7976931348623157E308D));
    // counter shares bigint's 64-bit range and numeric conversion.
    add(new IntegerDomain("counter", ConversionPoint.NUMBER, -9.223372036854776E18D, 9.223372036854776E18D));
    add(new FloatDomain("float", ConversionPoint.SINGLE_PRECISION, -3.4028234663852886E38D, 3.4028234663852886E38D));
    add(new SimpleDomain("inet", ConversionPoint.INET, PhysicalDomainType.UNKNOWN));
    // int uses the signed 32-bit range, -2147483648 to 2147483647.
    add(new IntegerDomain("int", ConversionPoint.NUMBER, -2.147483648E9D, 2.147483647E9D));
    add(new TextDomain("text", ConversionPoint.TEXT, 2147483647L));
    add(new FractionDomain("timestamp", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP, 2147483647));
    add(new SimpleDomain("uuid", ConversionPoint.UUID, PhysicalDomainType.UNKNOWN));
    // timeuuid converts through the same UUID point as uuid.
    add(new SimpleDomain("timeuuid", ConversionPoint.UUID, PhysicalDomainType.UNKNOWN));
    add(new TextDomain("varchar", ConversionPoint.VARCHAR, 2147483647L));
    // varint converts as BIG_DECIMAL but its declared range is only the long range.
    add(new IntegerDomain("varint", ConversionPoint.BIG_DECIMAL, -9.223372036854776E18D, 9.223372036854776E18D));
    // Collection and tuple types get UNKNOWN for both conversion and physical type.
    add(new SimpleDomain("list", ConversionPoint.UNKNOWN, PhysicalDomainType.UNKNOWN));
    add(new SimpleDomain("map", ConversionPoint.UNKNOWN, PhysicalDomainType.UNKNOWN));
    add(new SimpleDomain("set", ConversionPoint.UNKNOWN, PhysicalDomainType.UNKNOWN));
    add(new SimpleDomain("tuple", ConversionPoint.UNKNOWN, PhysicalDomainType.UNKNOWN));
  }

  @Override
  public boolean isSuitable(@NotNull Dbms dbms, @Nullable Version productVersion) {
    // For example, version 2.1 is less than 2.2, so this registry applies; 2.2 is not, so
    // Cassandra22Domains takes over.
    return (dbms.isCassandra() &&
            (productVersion == null || productVersion.less(new int[] { 2, 2 })));
  }
}
