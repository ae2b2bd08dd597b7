/*
 * Builds references for TypeScript import strings resolved through the path mappings of the
 * applicable tsconfig. The config is looked up for the original file behind the host, and without
 * a config no references are produced. The reference set limits matches to TypeScript file types,
 * through a filter built from the config. Its exact references try every TypeScript import
 * extension and delegate package lookup to the shared TS_PROCESSOR. Each path segment becomes a
 * module reference tagged as a path mapping.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSExactFileReference;
import com.intellij.lang.javascript.frameworks.modules.JSMappingReferenceSet;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptImportsResolverProvider;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.ArrayUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptPathMappingReferenceContributor extends PathMappingReferenceContributorBase {

  @NotNull
  @Override
  public PsiReference[] getReferences(@NotNull String unquotedRefText, @NotNull PsiElement host, int offset, @Nullable PsiReferenceProvider provider, boolean isCommonJS) {
    // Softness is decided once here and captured by every reference created below, so the whole
    // set agrees on whether an unresolved import is reported.
    final boolean isSoft = TypeScriptModuleReferenceContributor.isSoftTypeScriptRef(host, isCommonJS);
    // Uses the original file so that copies of a file, such as those made for completion, find the
    // same tsconfig as the real file.
    PsiFile containingFile = host.getContainingFile().getOriginalFile();
    TypeScriptConfig configForFile = TypeScriptConfigUtil.getPreferableOrParentConfig(containingFile);
    if (configForFile == null) {
      return PsiReference.EMPTY_ARRAY;
    }
    PsiReference[] references = getReferencesForConfig(configForFile, unquotedRefText, host, offset, provider, isSoft);
    return references;
  }

  @NotNull
  @Override
  protected JSMappingReferenceSet createReferenceSet(@NotNull TypeScriptConfig configForFile, @NotNull String unquotedRefText,
                                                     @NotNull PsiElement host, int offset, @Nullable PsiReferenceProvider provider,
                                                     boolean isSoft) {
    // The filter depends on both host and config, so each reference set gets its own filter rather
    // than sharing one.
    Condition<PsiFileSystemItem> filter = TypeScriptModuleFileReferenceSet.createFileFilter(host, configForFile);
    host.getProject();
    return new JSMappingReferenceSet(unquotedRefText, host, offset, provider, TypeScriptUtil.TYPESCRIPT_FILE_TYPES_ARRAY, filter) {
      @Override
      @NotNull
      protected PsiPolyVariantReference createExactReference(@NotNull TextRange rangeInHost, @NotNull Collection<String> paths) {
        // Exact references receive every extension TypeScript imports can resolve, each with its
        // leading dot, so one path can match a file under any of them.
        return new JSExactFileReference(host, rangeInHost, paths, ArrayUtil.toStringArray(TypeScriptImportsResolverProvider.getAllFileExtensionsWithDot())) {
          @Override
          protected NodeModuleDirectorySearchProcessor createNodeProcessor() {
            return TypeScriptNodeReference.TS_PROCESSOR;
          }

          @Override
          public boolean isSoft() {
            return isSoft;
          }
        };
      }

      @Override
      protected boolean useSoftReferences() {
        return isSoft;
      }

      @NotNull
      @Override
      public FileReference createChildReference(@NotNull FileReferenceSet set, @NotNull TextRange range, int index, @NotNull String text) {
        // Each path segment is a TypeScript module reference marked PATH_MAPPING, which keeps it
        // apart from other module reference kinds.
        return new TypeScriptFileModuleReference(text, index, range, set, JSModuleBaseReference.ModuleTypes.PATH_MAPPING);
      }
    };
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    // Adds a TypeScript dialect check to the base applicability test, so JavaScript hosts never
    // get path-mapping references from this contributor.
    return super.isApplicable(host) && DialectDetector.isTypeScript(host);
  }
}
