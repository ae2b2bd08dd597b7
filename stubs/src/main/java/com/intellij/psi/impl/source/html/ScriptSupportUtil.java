// Stand-in for the host: declarations of scripts embedded in markup (none here).
package com.intellij.psi.impl.source.html;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.xml.XmlFile;

public class ScriptSupportUtil {
  public static boolean processDeclarations(XmlFile file, PsiScopeProcessor processor, ResolveState state, PsiElement lastParent,
                                            PsiElement place) {
    return true;
  }
}
