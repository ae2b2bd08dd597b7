// Stand-in for the host: references to namespace prefixes (no XML model here: nothing resolves).
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.PsiElement;

public class SchemaPrefixReference {
  public static PsiElement resolvePrefix(PsiElement element, String prefix) {
    return null;
  }
}
