/*
 * Checks the TS views of a JS record type with properties x and y. TSTypeFromJSType looks up one
 * property by name and wraps its signature as a TS symbol. TSObjectBackedByJSTypeBaseImpl lists
 * every property in the same way.
 */
package com.intellij.lang.javascript.psi.types.typescript;

import com.intellij.javascript.types.TSSymbol;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** A TS type wrapping a JS record type answers its properties from the record, as TS symbols. */
class CoreTSTypeFromJSTypeTest {
  private static JSRecordTypeImpl record() {
    JSType number = JSNamedTypeFactory.createType("number", JSTypeSource.EMPTY_TS, JSContext.INSTANCE);
    return new JSRecordTypeImpl(JSTypeSource.EMPTY_TS, List.of(
      new JSRecordTypeImpl.PropertySignatureImpl("x", number, false, false, (PsiElement)null),
      new JSRecordTypeImpl.PropertySignatureImpl("y", number, true, false, (PsiElement)null)));
  }

  @Test
  void aPropertyOfTheRecordComesBackAsASymbolAndAnUnknownNameAsNull() {
    JSRecordTypeImpl record = record();
    // An empty anonymous subclass is enough to use the wrapper unchanged.
    TSTypeFromJSType<JSType> type = new TSTypeFromJSType<>(record) {};

    TSSymbol x = type.getProperty("x");
    // The symbol holds the very signature that the record finds for x.
    assertSame(record.findPropertySignature("x"), ((TSSymbolBackedByPropertySignature)x).getPropertySignature());
    assertNull(type.getProperty("z"));
    // The wrapper has no TS symbol of its own and hands back the record it was built on.
    assertNull(type.getSymbol());
    assertSame(record, type.asJSType());
  }

  @Test
  void anObjectTypeListsEveryPropertyOfTheWrappedType() {
    JSRecordTypeImpl record = record();
    TSObjectBackedByJSTypeBaseImpl<JSRecordTypeImpl> type = new TSObjectBackedByJSTypeBaseImpl<>(record) {
      @Override
      public String getSymbolEscapedName() {
        return null;
      }
    };

    List<String> names = type.getProperties().stream()
      .map(symbol -> ((TSSymbolBackedByPropertySignature)symbol).getPropertySignature())
      .map(JSRecordType.PropertySignature::getMemberName).toList();
    // Size 2 together with the set comparison rules out a duplicate; the order of the properties
    // is not checked.
    assertEquals(2, names.size());
    assertEquals(Set.of("x", "y"), Set.copyOf(names));
  }
}
