package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps one value for each name declared by the core predefined libraries, so that a name the
 * several library files all declare is offered once: the first value added for a name stays.
 */
public class JSCoreLibraryElementsCollector<T> {
  private final Map<String, T> myValues = new LinkedHashMap<>();

  public boolean isLibraryElement(@Nullable PsiElement element) {
    return JSCorePredefinedLibrariesProvider.isLibraryElement(element);
  }

  /** The value kept for the element's name, or null. */
  @Nullable
  public T getValue(@NotNull PsiElement element) {
    String key = getKey(element);
    return key != null ? myValues.get(key) : null;
  }

  /** Keeps the value when none is kept for the element's name yet; true when it was kept. */
  public boolean addElement(@NotNull PsiElement element, @NotNull T value) {
    String key = getKey(element);
    if (key == null || myValues.containsKey(key)) return false;
    myValues.put(key, value);
    return true;
  }

  @NotNull
  public Collection<T> getValues() {
    return myValues.values();
  }

  @Nullable
  private static String getKey(@NotNull PsiElement element) {
    return element instanceof PsiNamedElement ? ((PsiNamedElement)element).getName() : null;
  }
}
