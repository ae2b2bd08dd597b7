/*
 * Checks which names count as RBS interface names and which as type alias names; in each case
 * shown, the segment after the last :: decides.
 */
package com.intellij.lang.ruby.rbs.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RbsNamingConventionUtilsTest {
  @Test
  void interfaceNamesStartWithUnderscoreAndCapital() {
    // An interface name is an underscore followed by a capital. A lone underscore, a lowercase
    // letter after the underscore, or a capitalized segment after the interface all fail.
    assertTrue(RbsNamingConventionUtils.isValidInterfaceName("_Each"));
    assertTrue(RbsNamingConventionUtils.isValidInterfaceName("Enumerable::_Each"));
    assertTrue(RbsNamingConventionUtils.isValidInterfaceName("::_ToS"));
    assertFalse(RbsNamingConventionUtils.isValidInterfaceName("Each"));
    assertFalse(RbsNamingConventionUtils.isValidInterfaceName("_each"));
    assertFalse(RbsNamingConventionUtils.isValidInterfaceName("_Each::Foo"));
    assertFalse(RbsNamingConventionUtils.isValidInterfaceName("_"));
  }

  @Test
  void typeAliasNamesStartWithLowerCase() {
    // A type alias name begins lowercase, optionally after an underscore; an underscore followed
    // by a capital fails.
    assertTrue(RbsNamingConventionUtils.isValidTypeAliasName("foo"));
    assertTrue(RbsNamingConventionUtils.isValidTypeAliasName("_foo_bar"));
    assertTrue(RbsNamingConventionUtils.isValidTypeAliasName("Foo::bar"));
    assertFalse(RbsNamingConventionUtils.isValidTypeAliasName("Foo"));
    assertFalse(RbsNamingConventionUtils.isValidTypeAliasName("_Foo"));
    assertFalse(RbsNamingConventionUtils.isValidTypeAliasName("bar::Foo"));
  }
}
