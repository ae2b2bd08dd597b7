/*
 * Builds module-path references from the TypeScript config that applies to the host's file.
 * getReferences looks that config up and hands it to the base class's per-config building. The
 * config-typed createReferenceSet is final and narrows the config to JSConfig before calling its
 * own overload, so a subclass changes only the four-argument overload that makes the reference
 * set. The provider and isSoft arguments are dropped on the way, so that overload cannot vary on
 * them.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.lang.javascript.config.JSConfig;
import com.intellij.lang.typescript.modules.PathMappingReferenceContributorBase;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Path-mapping references of a module path, resolved through the baseUrl and path entries of the
 * config that applies to the file; subclasses choose how the reference set is built.
 */
public class JSPathMappingReferenceContributor extends PathMappingReferenceContributorBase {
  @Override
  protected PsiReference @NotNull [] getReferences(@NotNull String unquotedRefText,
                                                   @NotNull PsiElement host,
                                                   int offset,
                                                   @Nullable PsiReferenceProvider provider,
                                                   boolean forCommonJS) {
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(host.getContainingFile(), true);
    // Without a config there are no baseUrl or path entries to map through, so no references are
    // made and an empty array, not null, is returned.
    if (config == null) return PsiReference.EMPTY_ARRAY;
    // forCommonJS is not read, so CommonJS and ES module paths get the same references.
    return getReferencesForConfig(config, unquotedRefText, host, offset, provider, true);
  }

  @Override
  protected final @NotNull JSMappingReferenceSet createReferenceSet(@NotNull TypeScriptConfig config,
                                                                    @NotNull String unquotedRefText,
                                                                    @NotNull PsiElement host,
                                                                    int offset,
                                                                    @Nullable PsiReferenceProvider provider,
                                                                    boolean isSoft) {
    // The config given here must be a JSConfig, or the cast fails.
    return createReferenceSet((JSConfig)config, unquotedRefText, host, offset);
  }

  /** The set that builds the references; the default one offers every file in completion. */
  @NotNull
  protected JSMappingReferenceSet createReferenceSet(@NotNull JSConfig config,
                                                     @NotNull String unquotedRefText,
                                                     @NotNull PsiElement host,
                                                     int offset) {
    // The config is not passed on: this default set is built from the text, host and offset alone.
    return new JSMappingReferenceSet(unquotedRefText, host, offset, null);
  }
}
