/*
 * Pairs a namespace with an integer relative level and an optional module file. When a module file
 * is set, adjustScope narrows any search scope to that single file; otherwise it returns the given
 * scope unchanged.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSContextLevel {
  public final @NotNull JSNamespace myNamespace;
  public final int myRelativeLevel;
  public final @Nullable PsiFile myJSModule;

  public JSContextLevel(@NotNull JSNamespace namespace, int relativeLevel) {
    // This overload leaves the module null, so adjustScope passes scopes through untouched.
    this(namespace, relativeLevel, null);
  }

  public JSContextLevel(@NotNull JSNamespace namespace, final int relativeLevel, @Nullable final PsiFile jsModule) {
    myNamespace = namespace;
    myRelativeLevel = relativeLevel;
    myJSModule = jsModule;
  }

  @Override
  public String toString() {
    // Joins the namespace text, " ," and the level, so namespace text ns at level 2 gives "ns ,2".
    return myNamespace.toString() + " ," + myRelativeLevel;
  }

  public @NotNull GlobalSearchScope adjustScope(@NotNull GlobalSearchScope scope) {
    return myJSModule != null ? GlobalSearchScope.fileScope(myJSModule) : scope;
  }
}
