/*
 * Registers the ClickHouse column types with the generic domain registry, pairing each type name
 * with a conversion point and a physical type, value range or length limit. All registration
 * happens in the constructor, after the superclass has been bound to the ClickHouse DBMS, so the
 * registry is complete once construction returns.
 */
package com.intellij.database.dialects.clickhouse;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.ConversionPoint;
import com.intellij.database.data.types.DomainRegistry;
import com.intellij.database.data.types.domain.FloatDomain;
import com.intellij.database.data.types.domain.IntegerDomain;
import com.intellij.database.data.types.domain.PhysicalDomainType;
import com.intellij.database.data.types.domain.SimpleDomain;
import com.intellij.database.data.types.domain.TextDomain;
import com.intellij.database.datagrid.mutating.ColumnDescriptor;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;

public class CHouseDomains extends DomainRegistry {
  public CHouseDomains() {
    super(Dbms.CLICKHOUSE);

    add(new SimpleDomain("Date", ConversionPoint.DATE, PhysicalDomainType.DATE));
    add(new SimpleDomain("DateTime", ConversionPoint.TIMESTAMP, PhysicalDomainType.TIMESTAMP));
    // The maximum length is (1L << 31) - 1, which is 2147483647. The override matches any type
    // name that starts with "FixedString", ignoring case, so a name such as "FixedString(16)" is
    // accepted, while a null type name never matches.
    add(new TextDomain("FixedString", ConversionPoint.CHAR, (1L << 31) - 1, -1, true) {
      @Override
      public boolean isSuitable(@NotNull ColumnDescriptor descriptor) {
        final String typeName = descriptor.getTypeName();
        return typeName != null && StringUtil.startsWithIgnoreCase(typeName, "FixedString");
      }
    });
    add(new FloatDomain("Float32", ConversionPoint.SINGLE_PRECISION, -Float.MAX_VALUE, Float.MAX_VALUE));
    add(new FloatDomain("Float64", ConversionPoint.DOUBLE_PRECISION, -Double.MAX_VALUE, Double.MAX_VALUE));
    add(new IntegerDomain("Int8", ConversionPoint.NUMBER, -128, 127));
    add(new IntegerDomain("Int16", ConversionPoint.NUMBER, -32_768, 32_767));
    add(new IntegerDomain("Int32", ConversionPoint.NUMBER, -2_147_483_648, 2_147_483_647));
    // The 64-bit bounds are written as double literals, so they are passed as doubles rather than
    // long values.
    add(new IntegerDomain("Int64", ConversionPoint.NUMBER, -9_223_372_036_854_775_808D, 9_223_372_036_854_775_808D));
    add(new IntegerDomain("UInt8", ConversionPoint.UNSIGNED_NUMBER, 0, 255));
    add(new IntegerDomain("UInt16", ConversionPoint.UNSIGNED_NUMBER, 0, 65_535));
    // This upper bound is above the int range, so it too is given as a double.
    add(new IntegerDomain("UInt32", ConversionPoint.UNSIGNED_NUMBER, 0, 4_294_967_295D));
    add(new IntegerDomain("UInt64", ConversionPoint.UNSIGNED_NUMBER, 0, 18_446_744_073_709_552_000D));
    // The plain String domain allows lengths up to Long.MAX_VALUE and, unlike FixedString, keeps
    // the inherited suitability check.
    add(new TextDomain("String", ConversionPoint.TEXT, Long.MAX_VALUE, -1, false));
  }
}
