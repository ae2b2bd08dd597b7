/*
 * Limits JavaScript name resolution to the bundled stub file whenever the JavaScript is injected
 * into an HTTP script body. The containing file's language is checked first, and then the
 * injection host is looked up. Only a HttpScriptBody host produces a scope; every other case
 * returns null.
 */
package com.intellij.ws.http.request.run.js;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.resolve.JSElementResolveScopeProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ws.http.request.psi.HttpScriptBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpResponseJSResolveScopeProvider extends JSElementResolveScopeProvider {
  @Override
  @Nullable
  public GlobalSearchScope getElementResolveScope(@NotNull PsiElement element) {
    final PsiFile file = element.getContainingFile();
    // Elements with no containing file, or in a non-JavaScript file, return null before any
    // injection lookup is made.
    if (file == null || !file.getLanguage().is(JavascriptLanguage.INSTANCE)) return null;

    final Project project = element.getProject();

    final InjectedLanguageManager manager = InjectedLanguageManager.getInstance(project);
    // For a plain JavaScript file that is not injected anywhere, the host is null, so the
    // instanceof check below fails.
    final PsiLanguageInjectionHost host = manager.getInjectionHost(file);
    if (host instanceof HttpScriptBody) {
      // Names in a script injected into an HTTP script body resolve only against the stub file's
      // declarations.
      return GlobalSearchScope.fileScope(project, HttpResponseHandlerJSProvider.LIBRARY_FILE.getValue());
    }

    return null;
  }

  /** No predefined library file joins a scope of this provider: its only scope is the stub file's. */
  @Override
  protected boolean isApplicable(@NotNull VirtualFile libraryFile) {
    return false;
  }
}
