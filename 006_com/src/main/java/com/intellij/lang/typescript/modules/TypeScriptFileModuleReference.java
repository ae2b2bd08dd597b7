package com.intellij.lang.typescript.modules;

import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.typescript.tsconfig.TypeScriptImportsResolverProvider;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.ArrayUtil;
import org.jetbrains.annotations.NotNull;

/**
 * One segment of a TypeScript module path: it tries every extension a TypeScript import may leave out, and weighs as
 * the kind of module reference it was made for.
 */
public class TypeScriptFileModuleReference extends JSFileReference {
  private final JSModuleBaseReference.ModuleTypes myModuleType;

  public TypeScriptFileModuleReference(String text, int index, TextRange range, @NotNull FileReferenceSet set,
                                       @NotNull JSModuleBaseReference.ModuleTypes moduleType) {
    super(text, index, range, set, ArrayUtil.toStringArray(TypeScriptImportsResolverProvider.getAllFileExtensionsWithDot()));
    myModuleType = moduleType;
  }

  @Override
  public int getWeight() {
    return myModuleType.weight();
  }
}
