/*
 * Builds an XPath reference set over a literal, fixing the namespace to urn:test, the local part
 * to Request and the schema file to null. It then checks how a path splits into prefix and element
 * references, and that none of them resolves.
 */
package com.intellij.spring.ws.jam;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlFile;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SpringWebServiceXPathReferenceSetTest {
  private static SpringWebServiceXPathReferenceSet set(String text) {
    PsiLiteral literal = new PsiLiteral() {
      @Override
      public Object getValue() {
        return text;
      }

      @Override
      public String getText() {
        // The text carries the quotes, so every range below sits one offset further on than in the
        // bare value.
        return "\"" + text + "\"";
      }
    };
    return new SpringWebServiceXPathReferenceSet(literal) {
      @Override
      public XmlFile getNamespaceFile() {
        return null;
      }

      @Override
      public String getLocalPart() {
        return "Request";
      }

      @Override
      public String getNamespace() {
        return "urn:test";
      }
    };
  }

  @Test
  void eachStepGivesAPrefixAndAnElementReference() {
    // In the quoted text "a:b/a:c" the prefix a spans 1 to 2, element b 3 to 4, the second prefix
    // a 5 to 6, and element c 7 to 8, giving four references that alternate prefix, element.
    PsiReference[] refs = set("a:b/a:c").getPsiReferences();
    assertEquals(4, refs.length);
    assertTrue(refs[0] instanceof SpringWebServiceXPathReferenceSet.XPathPrefixReference);
    assertEquals(new TextRange(1, 2), refs[0].getRangeInElement());
    assertFalse(refs[1] instanceof SpringWebServiceXPathReferenceSet.XPathPrefixReference);
    assertEquals(new TextRange(3, 4), refs[1].getRangeInElement());
    assertTrue(refs[2] instanceof SpringWebServiceXPathReferenceSet.XPathPrefixReference);
    assertEquals(new TextRange(5, 6), refs[2].getRangeInElement());
    assertEquals(new TextRange(7, 8), refs[3].getRangeInElement());
    // Outside a module no prefix resolves, and with no schema file no element does.
    assertNull(refs[0].resolve());
    assertNull(refs[1].resolve());
    assertEquals(0, refs[1].getVariants().length);
  }

  @Test
  void aStepWithoutPrefixIsTakenAsThePrefixPart() {
    // A lone step with no colon yields a single reference, and it is the prefix kind.
    PsiReference[] refs = set("b").getPsiReferences();
    assertEquals(1, refs.length);
    assertTrue(refs[0] instanceof SpringWebServiceXPathReferenceSet.XPathPrefixReference);
  }
}
