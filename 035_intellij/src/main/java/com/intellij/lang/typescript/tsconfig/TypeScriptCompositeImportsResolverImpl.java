/*
 * Combines a list of import resolvers. Resolving a module asks each in list order and stops at the
 * first non-null file, extension arrays are merged with repeats dropped, and file processing runs
 * every resolver over the scope. The list order therefore sets both which resolver wins and the
 * order of the extensions.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Several resolvers asked in order: the first one that resolves a module name wins. */
public class TypeScriptCompositeImportsResolverImpl implements TypeScriptFileImportsResolver {
  /**
   * Kept as passed in; its order is the resolvers' priority.
   */
  @NotNull private final List<? extends TypeScriptFileImportsResolver> myResolvers;

  public TypeScriptCompositeImportsResolverImpl(@NotNull List<? extends TypeScriptFileImportsResolver> resolvers) {
    myResolvers = resolvers;
  }

  @Nullable
  @Override
  public VirtualFile resolveFileModule(@NotNull String moduleRef, @NotNull VirtualFile file) {
    for (TypeScriptFileImportsResolver resolver : myResolvers) {
      VirtualFile result = resolver.resolveFileModule(moduleRef, file);
      // Once one resolver answers, the later ones are not asked; null means no resolver found the
      // module.
      if (result != null) return result;
    }
    return null;
  }

  /** The extensions of every resolver, in resolver order, each once. */
  @Override
  public String @NotNull [] getExtensionsWithDot() {
    // LinkedHashSet drops repeats but keeps first-seen order: [".ts", ".d.ts"] followed by [".ts",
    // ".js"] gives [".ts", ".d.ts", ".js"].
    Set<String> result = new LinkedHashSet<>();
    for (TypeScriptFileImportsResolver resolver : myResolvers) {
      result.addAll(List.of(resolver.getExtensionsWithDot()));
    }
    return ArrayUtil.toStringArray(result);
  }

  @Override
  public void processAllFilesInScope(@NotNull GlobalSearchScope scope, Processor<VirtualFile> processor) {
    for (TypeScriptFileImportsResolver resolver : myResolvers) {
      // Each resolver runs in turn over the whole scope with the same processor, in list order.
      resolver.processAllFilesInScope(scope, processor);
    }
  }
}
