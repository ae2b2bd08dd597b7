package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportExportSpecifierStub;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A name in the braces of an export, {@code a} or {@code a as b} in {@code export {a as b}}: a reference to the element of
 * the module it exports (with a from clause, the other module's export of that name).
 */
public class ES6ExportSpecifierImpl extends ES6ImportExportSpecifierBase<ES6ImportExportSpecifierStub<?>> implements ES6ExportSpecifier {
  public ES6ExportSpecifierImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable ES6ExportSpecifierAlias getAlias() {
    return (ES6ExportSpecifierAlias)getStubOrPsiChild(ES6ElementTypes.EXPORT_SPECIFIER_ALIAS);
  }

  @Override
  public @Nullable ES6ExportDeclaration getExportDeclaration() {
    return getDeclaration() instanceof ES6ExportDeclaration declaration ? declaration : null;
  }

  @Override
  protected ResolveResult @NotNull [] multiResolve(boolean incompleteCode, @Nullable Collection<ES6ImportExportSpecifier> visited) {
    return isDefault() ? resolveDefaultExport(this) : ES6PsiUtil.resolveSymbolForSpecifier(this);
  }

  /** This reference offers no completion variants. */
  @Override
  public Object @NotNull [] getVariants() {
    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }
}
