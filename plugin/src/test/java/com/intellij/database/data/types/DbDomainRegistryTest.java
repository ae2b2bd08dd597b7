/*
 * Tests how DomainRegistry picks a per-DBMS registry by version, how column type names map to
 * domains with their names and numeric bounds, and the Limits table that bounds numeric types by a
 * type parameter. Columns come from column(), which reports only a type name and a fixed size.
 */
package com.intellij.database.data.types;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.domain.Domain;
import com.intellij.database.data.types.domain.IntegerDomain;
import com.intellij.database.datagrid.mutating.ColumnDescriptor;
import com.intellij.database.dialects.cassandra.Cassandra21Domains;
import com.intellij.database.dialects.cassandra.Cassandra22Domains;
import com.intellij.database.dialects.cassandra.Cassandra310Domains;
import com.intellij.database.dialects.generic.GenericDomains;
import com.intellij.database.dialects.mssql.Ms05Domains;
import com.intellij.database.dialects.mssql.Ms08Domains;
import com.intellij.database.dialects.sqlite.SqliteDomains;
import com.intellij.database.util.Version;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DbDomainRegistryTest {
  private static ColumnDescriptor column(String typeName) {
    return new ColumnDescriptor() {
      @Override
      public String getTypeName() { return typeName; }

      // Every column here reports size -1, so the cases differ only by type name.
      @Override
      public int getSize() { return -1; }
    };
  }

  @Test
  void registryIsChosenByDbmsAndVersion() {
    assertInstanceOf(SqliteDomains.class, DomainRegistry.get(Dbms.SQLITE, null));
    // Version 2.1.9 picks the 2.1 registry and 3.9 still the 2.2 one, while 3.10 on the line after
    // is the first to pick the 3.10 registry, so the boundary lies between 3.9 and 3.10.
    assertEquals(Cassandra21Domains.class, DomainRegistry.get(Dbms.CASSANDRA, Version.of("2.1.9")).getClass());
    assertEquals(Cassandra22Domains.class, DomainRegistry.get(Dbms.CASSANDRA, Version.of(3, 9)).getClass());
    assertEquals(Cassandra310Domains.class, DomainRegistry.get(Dbms.CASSANDRA, Version.of(3, 10)).getClass());
    // With no version SQL Server gets the 2005 registry; 10.50 picks the 2008 one.
    assertEquals(Ms05Domains.class, DomainRegistry.get(Dbms.MSSQL, null).getClass());
    assertEquals(Ms08Domains.class, DomainRegistry.get(Dbms.MSSQL, Version.of(10, 50)).getClass());
    // A DBMS without its own registry falls to the generic one, registered last.
    assertInstanceOf(GenericDomains.class, DomainRegistry.get(Dbms.ORACLE, null));
  }

  @Test
  void columnTypesMapToTheirDomains() {
    Domain bigint = DomainRegistry.getDomain(Dbms.SQLITE, null, column("BIGINT"), true);
    assertEquals("bigint", bigint.name());
    // The minimum is Long.MIN_VALUE, -2^63, as a double: -9.223372036854776E18.
    assertEquals(-9.223372036854776E18, ((IntegerDomain)bigint).getMinValue());
    // Cassandra 3.10 keeps the older types and adds its own.
    assertNotNull(DomainRegistry.getDomain(Dbms.CASSANDRA, Version.of(3, 11), column("ascii"), true));
    assertNotNull(DomainRegistry.getDomain(Dbms.CASSANDRA, Version.of(3, 11), column("duration"), true));
    // Cassandra 2.1 has no duration domain, so the lookup returns null instead of failing.
    assertNull(DomainRegistry.getDomain(Dbms.CASSANDRA, Version.of(2, 1), column("duration"), true));
    // FixedString matches by case-insensitive prefix, with its length parameter.
    assertEquals("FixedString", DomainRegistry.getDomain(Dbms.CLICKHOUSE, null, column("fixedstring(16)"), true).name());
    // A column whose type name is null gets no domain.
    assertNull(DomainRegistry.getDomain(Dbms.CLICKHOUSE, null, column(null), true));
    // Exasol integer bounds come from decimal digit counts: 10^18 - 1 rounds to 1e18 as a double.
    assertEquals(1e18, ((IntegerDomain)DomainRegistry.getDomain(Dbms.EXASOL, null, column("integer"), true)).getMaxValue());
    // 999_999_999 is the largest nine-digit value, and unlike 10^18 - 1 it is exact as a double.
    assertEquals(999_999_999d, ((IntegerDomain)DomainRegistry.getDomain(Dbms.EXASOL, null, column("smallint"), true)).getMaxValue());
  }

  @Test
  void aGenericDoublePrecisionColumnHasItsDomain() {
    // Oracle has no registry of its own, so this type comes from the generic registry.
    Domain domain = DomainRegistry.getDomain(Dbms.ORACLE, null, column("double precision"), true);
    assertNotNull(domain);
    assertEquals("double precision", domain.name());
  }

  @Test
  void decfloatNamesAndNarrowsByDigits() {
    Domain decfloat = DomainRegistry.getDomain(Dbms.DB2, null, column("decfloat"), true);
    // Without narrowing, the domain carries its 34-digit name.
    assertEquals("decfloat(34)", decfloat.name());
    assertEquals("decfloat", decfloat.narrow(() -> 10).name());
    // Up to 16 digits narrow to plain "decfloat", while 17 on the next line stays at
    // "decfloat(34)", so the boundary lies between 16 and 17.
    assertEquals("decfloat", decfloat.narrow(() -> 16).name());
    assertEquals("decfloat(34)", decfloat.narrow(() -> 17).name());
  }

  @Test
  void limitsPickByMaxParameter() {
    DomainRegistry.Limits limits = new DomainRegistry.Limits(new DomainRegistry.Limit(53, -2.0, 2.0),
                                                             new DomainRegistry.Limit(24, -1.0, 1.0));
    // Lookup by parameter is strictly greater; past the last limit it falls back to the last.
    assertEquals(1.0, limits.maxValue(10));
    // 24 is not greater than 24, so the 53 limit answers with 2.0; 10 on the line before falls
    // under 24 and gets 1.0.
    assertEquals(2.0, limits.maxValue(24));
    // 60 exceeds both parameters and still gets 2.0.
    assertEquals(2.0, limits.maxValue(60));
    // The minimum parameter is inclusive.
    assertEquals(24, limits.minParameterValue(24));
    assertEquals(53, limits.minParameterValue(25));
    // A maximum of 1.5 is above the 24 limit's 1.0, so 53 is the smallest parameter whose range
    // holds it.
    assertEquals(53, limits.parameterValueFromMax(1.5));
    // min() gives -2.0, the 53 limit's minimum and the lower of the two.
    assertEquals(-2.0, limits.min());
  }
}
