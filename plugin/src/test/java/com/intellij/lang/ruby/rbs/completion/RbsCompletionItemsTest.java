/*
 * Tests creation and matching of RBS completion items: qualified-name items built from a symbol, a
 * scope and a component count, keyword items, and a prefix matcher that judges names relative to a
 * container. Created items are cast to RbsWeighedLookupElement to read the scope, alias flag and
 * component count they carry for ranking.
 */
package com.intellij.lang.ruby.rbs.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.util.Fqn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Completion items of RBS names and keywords, with the rank data they carry. */
class RbsCompletionItemsTest {
  /**
   * The factory returns a LookupElement; this cast fails the test if it is some other type.
   */
  private static RbsWeighedLookupElement item(LookupElement element) {
    return (RbsWeighedLookupElement)element;
  }

  @Test
  void aTopLevelTypeAliasOfTheCoreLibraryGetsItsOwnRank() {
    RbsWeighedLookupElement coreAlias = item(RbsQualifiedNameLookupElement.create(new RbsTypeAliasSymbol(Fqn.of("int")), RbsCompletionScope.CORE, 1));
    // Lookup strings are absolute, with a leading :: and :: between components; Fqn int gives
    // ::int.
    assertEquals("::int", coreAlias.getLookupString());
    // A top-level alias found in CORE has its scope replaced by TOP_LEVEL_CORE_TYPE_ALIAS.
    assertEquals(RbsCompletionScope.TOP_LEVEL_CORE_TYPE_ALIAS, coreAlias.getScope());
    assertTrue(coreAlias.isTypeAlias());

    // nested, from another scope, or not an alias: the item keeps the scope it was found in
    RbsWeighedLookupElement nestedAlias = item(RbsQualifiedNameLookupElement.create(new RbsTypeAliasSymbol(Fqn.of("Foo", "bar")), RbsCompletionScope.CORE, 2));
    assertEquals("::Foo::bar", nestedAlias.getLookupString());
    assertEquals(RbsCompletionScope.CORE, nestedAlias.getScope());
    // The last argument to create is read back as the component count: Foo::bar was made with 2.
    assertEquals(2, nestedAlias.getNumberOfComponents());
    assertEquals(RbsCompletionScope.LOCAL,
                 item(RbsQualifiedNameLookupElement.create(new RbsTypeAliasSymbol(Fqn.of("int")), RbsCompletionScope.LOCAL, 1)).getScope());
    RbsWeighedLookupElement coreClass = item(RbsQualifiedNameLookupElement.create(new RbsClassSymbol(Fqn.of("String")), RbsCompletionScope.CORE, 1));
    assertEquals(RbsCompletionScope.CORE, coreClass.getScope());
    assertFalse(coreClass.isTypeAlias());
  }

  @Test
  void keywordsAreSingleNameItemsOfTheirOwnRank() {
    // Keyword items have no symbol; the word itself is the lookup string.
    RbsWeighedLookupElement keyword = RbsWeighedLookupElement.fromKeyword("singleton");
    assertEquals("singleton", keyword.getLookupString());
    assertEquals(RbsCompletionScope.KEYWORD, keyword.getScope());
    assertEquals(1, keyword.getNumberOfComponents());
  }

  @Test
  void aNameMatchesByEveryNameItCanBeWrittenWithInTheContainer() {
    // Prefix B typed inside container A matches ::A::B and top-level ::B, but not ::C::B, whose
    // short name B is not reachable from A.
    RbsQualifiedNamePrefixMatcher insideA = new RbsQualifiedNamePrefixMatcher("B", Fqn.of("A"));
    assertTrue(insideA.prefixMatches("::A::B"));
    assertTrue(insideA.prefixMatches("::B"));
    assertFalse(insideA.prefixMatches("::C::B"));
    // A prefix already qualified, C::, matches ::C::B even from inside A.
    assertTrue(new RbsQualifiedNamePrefixMatcher("C::", Fqn.of("A")).prefixMatches("::C::B"));
  }
}
