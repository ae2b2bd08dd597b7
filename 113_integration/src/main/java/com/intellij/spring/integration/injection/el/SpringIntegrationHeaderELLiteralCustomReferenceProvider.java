/*
 * Adds header-name references to EL string literals written as headers['name'] in Spring
 * Integration modules. accept keeps only literals used as the index of a slice on a variable named
 * headers that resolves to a HeadersVariable. createReferences then makes one reference covering
 * the text inside the quotes. That reference resolves to, and offers completion from, the module's
 * known header set.
 */
package com.intellij.spring.integration.injection.el;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.jsp.el.ELExpression;
import com.intellij.psi.jsp.el.ELLiteralExpression;
import com.intellij.psi.jsp.el.ELSliceExpression;
import com.intellij.psi.jsp.el.ELVariable;
import com.intellij.psi.jsp.el.ElLiteralCustomReferenceProvider;
import com.intellij.spring.integration.model.xml.fake.SpringIntegrationHeader;
import com.intellij.spring.integration.model.xml.fake.SpringIntegrationHeadersFactory;
import com.intellij.spring.integration.util.SpringIntegrationUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.SmartList;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SpringIntegrationHeaderELLiteralCustomReferenceProvider implements ElLiteralCustomReferenceProvider {

  /**
   * Checks are ordered from cheap syntax tests to module lookup and reference resolution, so most
   * literals are rejected before anything is resolved.
   */
  public boolean accept(@NotNull final ELLiteralExpression expression) {
    PsiElement parent = expression.getParent();

    if (!(parent instanceof ELSliceExpression)) return false;

    ELExpression from = ((ELSliceExpression)parent).getFrom();
    if (!(from instanceof ELVariable)) return false;

    ELVariable elVariable = (ELVariable)from;

    // Only the exact name "headers" qualifies.
    if (!"headers".equals(elVariable.getName())) return false;

    Module module = ModuleUtilCore.findModuleForPsiElement(expression);
    // Skipped when the module does not use Spring Integration; the module may be null here.
    if (!SpringIntegrationUtil.isSpringIntegrationUsed(module)) return false;

    PsiReference[] references = elVariable.getReferences();
    // Only the first reference of the variable is resolved; a variable with no references is
    // rejected.
    if (references.length <= 0) return false;

    PsiElement element = references[0].resolve();
    return element instanceof HeadersVariable;
  }

  @NotNull
  public PsiReference[] createReferences(@NotNull final ELLiteralExpression expression) {
    String text = expression.getText();
    // Texts shorter than two characters cannot hold both quotes, and substring would fail on them.
    if (text.length() < 2) return PsiReference.EMPTY_ARRAY;
    // For 'id' the text has length 4, textValue is "id", and the range starts at 1 with length 2,
    // covering only id inside the quotes.
    final String textValue = text.substring(1, text.length() - 1);

    return new PsiReference[] {
      new HeaderNameReference(expression, TextRange.from(1, textValue.length()))
    };
  }

  private static class HeaderNameReference extends PsiReferenceBase.Poly<PsiElement> {

    private HeaderNameReference(final PsiElement element, final TextRange range) {
      // The false argument marks the reference as not soft.
      super(element, range, false);
    }

    /**
     * Collects every header whose name equals the quoted value, so one name can resolve to several
     * headers or to none.
     */
    @NotNull
    public ResolveResult[] multiResolve(final boolean incompleteCode) {
      Set<SpringIntegrationHeader> headers = getHeaders();
      final String headerName = getValue();
      List<PsiElement> result = new SmartList<PsiElement>();

      for (SpringIntegrationHeader header : headers) {
        if (header.getName().equals(headerName)) {
          result.add(header);
        }
      }
      return PsiElementResolveResult.createResults(result);
    }

    @NotNull
    public Object[] getVariants() {
      // Completion offers every header in the module, whatever has already been typed.
      return ArrayUtil.toObjectArray(getHeaders());
    }

    private Set<SpringIntegrationHeader> getHeaders() {
      final Module module = ModuleUtilCore.findModuleForPsiElement(getElement());
      // Outside a module there are no headers, so resolution fails and no variants are shown.
      if (module == null) return Collections.emptySet();
      return SpringIntegrationHeadersFactory.getInstance(module).getHeaders();
    }

  }

}
