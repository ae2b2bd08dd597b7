/*
 * An import specifier: a name in an import list that acts as a poly-variant reference, with an
 * optional alias and helpers for building arrays of specifiers.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.util.ArrayFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ES6ImportSpecifier extends PsiPolyVariantReference, JSElement, ES6ImportExportSpecifier {
  ES6ImportSpecifier[] EMPTY_ARRAY = new ES6ImportSpecifier[0];

  ArrayFactory<ES6ImportSpecifier> ARRAY_FACTORY = new ArrayFactory<ES6ImportSpecifier>() {
    @NotNull
    @Override
    public ES6ImportSpecifier[] create(final int count) {
      // A request for zero elements returns the one shared EMPTY_ARRAY rather than a new array;
      // any other count gets a fresh array of that length.
      final ES6ImportSpecifier[] emptyArray = count == 0 ? EMPTY_ARRAY : new ES6ImportSpecifier[count];
      return emptyArray;
    }
  };

  @Nullable
  ES6ImportSpecifierAlias getAlias();
}
