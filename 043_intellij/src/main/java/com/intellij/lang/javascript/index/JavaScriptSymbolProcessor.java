package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.NonNls;

/**
 * Receives the symbols of the file index, one call per declaration kind, each with the namespace
 * it is declared in. A method returns false to stop the walk.
 */
public interface JavaScriptSymbolProcessor {
  boolean processFunction(JSNamespace namespace, String name, JSNamedElement function);

  boolean processImplicitNamespace(JSNamespace namespace, String name, PsiElement refExpr, boolean finalReference);

  boolean processImplicitProperty(JSNamespace namespace, String name, PsiElement refExpr);

  boolean processTag(JSNamespace namespace, String name, PsiNamedElement namedElement, @NonNls String attrName);

  /** The file the walk is made for. */
  PsiFile getBaseFile();

  /** The only name the processor wants, null for every name. */
  String getRequiredName();

  /** Hands every kind of symbol to one method, process. */
  abstract class DefaultSymbolProcessor implements JavaScriptSymbolProcessor {
    protected abstract boolean process(PsiElement namedElement, JSNamespace namespace);

    @Override
    public boolean processFunction(JSNamespace namespace, String name, JSNamedElement function) {
      return process(function, namespace);
    }

    @Override
    public boolean processImplicitNamespace(JSNamespace namespace, String name, PsiElement refExpr, boolean finalReference) {
      return process(refExpr, namespace);
    }

    @Override
    public boolean processImplicitProperty(JSNamespace namespace, String name, PsiElement refExpr) {
      return process(refExpr, namespace);
    }

    @Override
    public boolean processTag(JSNamespace namespace, String name, PsiNamedElement namedElement, @NonNls String attrName) {
      return process(namedElement, namespace);
    }

    @Override
    public PsiFile getBaseFile() {
      return null;
    }

    @Override
    public String getRequiredName() {
      return null;
    }
  }
}
