/*
 * Tests the EL literal reference provider registered for message header keys. The provider is
 * fetched from its extension point by class. The literal helper builds EL literals with a given
 * text and parent. The tests check the reference range inside the quotes, and that nothing
 * resolves or completes outside a module. They also check that accept needs both a slice over a
 * variable named headers and a module.
 */
package com.intellij.spring.integration.injection.el;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.jsp.el.ELLiteralExpression;
import com.intellij.psi.jsp.el.ELSliceExpression;
import com.intellij.psi.jsp.el.ELVariable;
import com.intellij.psi.jsp.el.ElLiteralCustomReferenceProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SpringIntegrationHeaderELLiteralCustomReferenceProviderTest {
  private static ElLiteralCustomReferenceProvider provider() {
    // findExtensionOrFail throws when the provider is not registered, so every test here also
    // proves the registration.
    return ElLiteralCustomReferenceProvider.EP_NAME.findExtensionOrFail(SpringIntegrationHeaderELLiteralCustomReferenceProvider.class);
  }

  private static ELLiteralExpression literal(String text, PsiElement parent) {
    return new ELLiteralExpression() {
      @Override
      public String getText() {
        return text;
      }

      @Override
      public PsiElement getParent() {
        return parent;
      }
    };
  }

  @Test
  void headerKeyGetsOneReferenceInsideTheQuotes() {
    PsiReference[] refs = provider().createReferences(literal("'id'", null));
    assertEquals(1, refs.length);
    // For the text 'id', the opening quote is at offset 0 and the closing one at 3, so the range 1
    // to 3 covers id alone.
    assertEquals(new TextRange(1, 3), refs[0].getRangeInElement());
    // Outside a module there are no headers: nothing resolves and nothing is offered.
    assertEquals(0, ((PsiPolyVariantReference)refs[0]).multiResolve(false).length);
    assertEquals(0, refs[0].getVariants().length);
    // A lone quote leaves no key between quotes, so no reference is made.
    assertEquals(0, provider().createReferences(literal("'", null)).length);
  }

  @Test
  void onlyKeysOfTheHeadersVariableInAModuleAreAccepted() {
    ELVariable other = new ELVariable() {
      @Override
      public String getName() {
        return "payload";
      }
    };
    ELVariable headersVar = new ELVariable() {
      @Override
      public String getName() {
        return "headers";
      }
    };
    // The lambda fills the single abstract method of ELSliceExpression, answering with the headers
    // variable.
    ELSliceExpression slice = () -> headersVar;
    // A literal with no parent is rejected before any slice or module is looked at.
    assertFalse(provider().accept(literal("'id'", null)));
    assertFalse(provider().accept(literal("'id'", (ELSliceExpression)() -> other)));
    // The right shape, but no module holds the expression.
    assertFalse(provider().accept(literal("'id'", slice)));
  }
}
