// Stand-in for the host: the Ruby plug-in's filter of files under a Rails app's test roots (no Rails app here).
package org.jetbrains.plugins.ruby.rails.psi;

public class RailsTestFileFilter implements com.intellij.psi.filters.ElementFilter {
  @Override
  public boolean isAcceptable(Object element, @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement context) {
    return false;
  }
}
