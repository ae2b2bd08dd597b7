package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A poly-variant reference, so resolving may yield several candidate targets.
 */
public interface ES6ExportSpecifier extends PsiPolyVariantReference, JSElement, ES6ImportExportSpecifier {
  ES6ExportSpecifier[] EMPTY_ARRAY = new ES6ExportSpecifier[0];

  ArrayFactory<ES6ExportSpecifier> ARRAY_FACTORY = new ArrayFactory<ES6ExportSpecifier>() {
    @NotNull
    @Override
    public ES6ExportSpecifier[] create(final int count) {
      // A zero count returns the shared EMPTY_ARRAY, so the result is not always a new array; a
      // negative count throws.
      final ES6ExportSpecifier[] emptyArray = count == 0 ? EMPTY_ARRAY : new ES6ExportSpecifier[count];
      return emptyArray;
    }
  };

  @Nullable
  ES6ExportSpecifierAlias getAlias();

  /** The name the specifier exports: the alias's name, else the referenced name. */
  @Nullable
  String getDeclaredName();

  @Nullable
  ES6ExportDeclaration getExportDeclaration();

  /** Whether the exported name is written as a string: the alias's name (export { x as "a b" }), else the specifier's own. */
  default boolean isExportedNameString() {
    ES6ExportSpecifierAlias alias = getAlias();
    return alias != null ? alias.isStringName() : com.intellij.openapi.util.text.StringUtil.isQuotedString(getText());
  }

  /** Whether the specifier exports its element as the module's default: export { x as default }. */
  default boolean isExportDefault() {
    return "default".equals(getDeclaredName());
  }
}
