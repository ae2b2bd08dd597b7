/*
 * Checks that the Thymeleaf context-variable extension point holds exactly two providers and that
 * both give nothing for a bare element. The session provider finds no session variable, and the
 * Spring Security provider returns no variables and no methods.
 */
package com.intellij.thymeleaf.providers.contexts;

import com.intellij.psi.PsiElement;
import com.intellij.thymeleaf.lang.support.ThymeleafContextVariablesProvider;
import com.intellij.thymeleaf.providers.contexts.spring.ThymeleafSpringSecurityContextVariableProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ThymeleafContextVariablesProvidersTest {
  @Test
  void bothProvidersJoinTheExtensionPointAndNeedTheirClasses() {
    // Exactly two providers must be registered, so adding or removing a provider breaks this
    // count.
    assertEquals(2, ThymeleafContextVariablesProvider.EP_NAME.getExtensionList().size());
    PsiElement context = new PsiElement() { };
    // Without HttpSession on the classpath there is no session variable.
    assertTrue(ThymeleafContextVariablesProvider.EP_NAME.findExtensionOrFail(ThymeleafSessionContextVariableProvider.class)
                 .getContextVariables(context).isEmpty());
    // Outside a module there are no security variables or expression-root methods.
    ThymeleafContextVariablesProvider security =
      ThymeleafContextVariablesProvider.EP_NAME.findExtensionOrFail(ThymeleafSpringSecurityContextVariableProvider.class);
    assertTrue(security.getContextVariables(context).isEmpty());
    assertTrue(security.getContextMethods(context).isEmpty());
  }
}
