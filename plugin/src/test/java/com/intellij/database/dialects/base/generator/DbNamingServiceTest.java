/*
 * Tests when the DB2 and Oracle naming services write a name bare and when they quote it.
 */
package com.intellij.database.dialects.base.generator;

import com.intellij.database.dialects.db2.generator.Db2NamingService;
import com.intellij.database.dialects.oracle.generator.OraNamingService;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DbNamingServiceTest {
  @Test
  void db2WritesOrdinaryUpperCaseNamesBareAndQuotesTheRest() {
    AbstractNamingService db2 = Db2NamingService.INSTANCE;
    assertEquals("EMPLOYEE_2", db2.quoteIfNeeded("EMPLOYEE_2"));
    // DB2 quotes a name with lower case, a leading digit, a "$" or a non-ASCII letter, and doubles
    // a quote inside the name.
    assertEquals("\"Employee\"", db2.quoteIfNeeded("Employee"));
    assertEquals("\"2ND\"", db2.quoteIfNeeded("2ND"));
    assertEquals("\"PAY$\"", db2.quoteIfNeeded("PAY$"));
    assertEquals("\"ÄRGER\"", db2.quoteIfNeeded("ÄRGER"));
    assertEquals("\"MY\"\"NAME\"", db2.quoteIfNeeded("MY\"NAME"));
  }

  @Test
  void oracleAlsoTakesDollarHashAndNonAsciiUpperCaseBare() {
    AbstractNamingService ora = OraNamingService.INSTANCE;
    // Oracle takes "$", "#" and "Ä" bare, but still quotes lower case, a leading underscore and a
    // space.
    assertEquals("PAY$#_1", ora.quoteIfNeeded("PAY$#_1"));
    assertEquals("ÄRGER", ora.quoteIfNeeded("ÄRGER"));
    assertEquals("\"emp\"", ora.quoteIfNeeded("emp"));
    assertEquals("\"_X\"", ora.quoteIfNeeded("_X"));
    assertEquals("\"A B\"", ora.quoteIfNeeded("A B"));
  }
}
