/*
 * Makes script body elements language-injection hosts, so JavaScript can be injected into their
 * text.
 */
package com.intellij.ws.http.request.psi;

import com.intellij.psi.PsiLanguageInjectionHost;

public interface HttpScriptBody extends PsiLanguageInjectionHost {
}
