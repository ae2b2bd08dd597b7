/*
 * Checks that the exception mappings converter makes a single SOAP fault reference covering only
 * the text before the first comma, that fromString returns its input unchanged, and that the
 * reference resolves to nothing here.
 */
package com.intellij.spring.ws.converters;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ExceptionMappingsValueConverterTest {
  private static PsiElement value(String text) {
    return new PsiElement() {
      @Override
      public String getText() {
        return text;
      }
    };
  }

  @Test
  void onlyTheFaultCodeBeforeTheFirstCommaIsReferenced() {
    ExceptionMappingsValueConverter converter = new ExceptionMappingsValueConverter();
    // The element text includes its quotes, so offsets count from 1: in "SERVER,Bad input" the
    // code SERVER spans 1 to 7, ending where the comma sits.
    PsiReference[] refs = converter.createReferences(null, value("\"SERVER,Bad input\""), null);
    assertEquals(1, refs.length);
    assertTrue(refs[0] instanceof SoapFaultReference);
    assertEquals(new TextRange(1, 7), refs[0].getRangeInElement());
    // A leading comma gives an empty range.
    assertEquals(new TextRange(1, 1), converter.createReferences(null, value("\",x\""), null)[0].getRangeInElement());
    assertEquals("SERVER,x", converter.fromString("SERVER,x", null));
    // No FaultCode class in the project: nothing resolves.
    assertNull(refs[0].resolve());
  }
}
