// Stand-in for the host: caches values on elements; here every call computes afresh.
package com.intellij.psi.util;

import com.intellij.openapi.util.UserDataHolder;

import com.intellij.openapi.util.Key;

import com.intellij.openapi.project.Project;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CachedValuesManager {
  /**
   * The element is ignored; IntelliJ keeps the result on it until a dependency changes.
   */
  public static @Nullable <T> T getCachedValue(@NotNull PsiElement psi, @NotNull CachedValueProvider<T> provider) {
    CachedValueProvider.Result<T> result = provider.compute();
    return result == null ? null : result.getValue();
  }

  /**
   * The key is ignored as well.
   */
  public static @Nullable <T> T getCachedValue(@NotNull PsiElement psi, @NotNull Key<CachedValue<T>> key,
                                              @NotNull CachedValueProvider<T> provider) {
    return getCachedValue(psi, provider);
  }

  /**
   * Gives a new manager on each call, where IntelliJ returns the project's single service.
   */
  public static @NotNull CachedValuesManager getManager(@NotNull Project project) {
    return new CachedValuesManager();
  }

  public <T> T getCachedValue(@NotNull UserDataHolder dataHolder, @NotNull Key<CachedValue<T>> key,
                                        @NotNull CachedValueProvider<T> provider, boolean trackValue) {
    CachedValueProvider.Result<T> result = provider.compute();
    return result == null ? null : result.getValue();
  }

  public <T> T getCachedValue(@NotNull UserDataHolder dataHolder, @NotNull CachedValueProvider<T> provider) {
    CachedValueProvider.Result<T> result = provider.compute();
    return result == null ? null : result.getValue();
  }

  public @NotNull <T> CachedValue<T> createCachedValue(@NotNull CachedValueProvider<T> provider, boolean trackValue) {
    return createCachedValue(provider);
  }

  /** A value computed afresh on every read (nothing is cached here). */
  public @NotNull <T> CachedValue<T> createCachedValue(@NotNull CachedValueProvider<T> provider) {
    return () -> {
      CachedValueProvider.Result<T> result = provider.compute();
      return result == null ? null : result.getValue();
    };
  }

  /** Computes the value from the parameter afresh (nothing is cached here). */
  public <T, P> T getParameterizedCachedValue(@NotNull UserDataHolder dataHolder, @NotNull Key<ParameterizedCachedValue<T, P>> key,
                                              @NotNull ParameterizedCachedValueProvider<T, P> provider, boolean trackValue, P parameter) {
    CachedValueProvider.Result<T> result = provider.compute(parameter);
    return result == null ? null : result.getValue();
  }
}
