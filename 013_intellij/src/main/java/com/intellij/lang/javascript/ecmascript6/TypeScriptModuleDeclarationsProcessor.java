package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.util.SmartList;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Collects the declarations of one name in a module scope. In a strict type context only declarations that can hold
 * types (or specifiers referencing one) are kept. Every declaration is looked at: the walk never stops early.
 */
public class TypeScriptModuleDeclarationsProcessor extends JSResolveProcessorBase {
  private final boolean myStrictTypeContext;
  /** True when the scope is searched for a qualified name's component rather than walked up from a place. */
  private final boolean myInScopeOfQualifier;
  private final List<PsiElement> myResults = new SmartList<>();

  public TypeScriptModuleDeclarationsProcessor(@NotNull String name, boolean strictTypeContext, boolean inScopeOfQualifier) {
    super(name);
    myStrictTypeContext = strictTypeContext;
    myInScopeOfQualifier = inScopeOfQualifier;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    if (myName == null || !myName.equals(ResolveProcessor.getName(element))) {
      return true;
    }
    if (myStrictTypeContext &&
        (element instanceof ES6ImportExportSpecifier ? !TypeScriptPsiUtil.referencesNamedTypeContainer((ES6ImportExportSpecifier)element)
                                                     : !TypeScriptPsiUtil.isNamedTypeContainerDefinition(element))) {
      return true;
    }
    myResults.add(element);
    return true;
  }

  /** The declarations found, in the order met; empty when none. */
  @NotNull
  public List<PsiElement> getResults() {
    return myResults;
  }
}
