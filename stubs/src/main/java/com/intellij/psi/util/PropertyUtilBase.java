// Stand-in for the host: JavaBeans property helpers (getFoo/isFoo/setFoo and the property "foo").
package com.intellij.psi.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Map;

public class PropertyUtilBase {
  /** "getFoo", "isFoo" or "setFoo" gives "foo"; any other name gives null. */
  public static @Nullable String getPropertyName(@NotNull String methodName) {
    for (String prefix : new String[]{"get", "is", "set"}) {
      if (methodName.length() > prefix.length() && methodName.startsWith(prefix) && Character.isUpperCase(methodName.charAt(prefix.length()))) {
        String name = methodName.substring(prefix.length());
        return name.length() > 1 && Character.isUpperCase(name.charAt(1)) ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
      }
    }
    return null;
  }

  /** A getter without parameters named getFoo (or isFoo) that returns a value. */
  public static boolean isSimplePropertyGetter(@Nullable PsiMethod method) {
    if (method == null || method.getParameterList().getParameters().length != 0) return false;
    String name = method.getName();
    if (!(name.startsWith("get") || name.startsWith("is")) || getPropertyName(name) == null) return false;
    return method.getReturnType() != null;
  }

  public static @Nullable String getPropertyNameByGetter(@NotNull PsiMethod getter) {
    return getPropertyName(getter.getName());
  }

  public static @Nullable PsiType getPropertyType(@NotNull PsiMethod method) {
    return method.getReturnType();
  }

  /** Properties of the class by name, each with its getter (the stand-in host reads no class members). */
  public static @NotNull Map<String, PsiMethod> getAllProperties(@NotNull PsiClass psiClass, boolean acceptSetters, boolean acceptGetters) {
    return Collections.emptyMap();
  }
}
