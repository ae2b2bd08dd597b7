// Stand-in for the host: bean property helpers.
package com.intellij.psi.util;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;

public class PropertyUtil {
  /** "getFoo"/"isFoo"/"setFoo" give "foo"; other names give null. */
  public static String getPropertyName(String methodName) {
    for (String prefix : new String[]{"get", "is", "set"}) {
      if (methodName.length() > prefix.length() && methodName.startsWith(prefix) && Character.isUpperCase(methodName.charAt(prefix.length()))) {
        String rest = methodName.substring(prefix.length());
        return rest.length() > 1 && Character.isUpperCase(rest.charAt(1)) ? rest : Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
      }
    }
    return null;
  }

  public static String getPropertyName(PsiMethod method) {
    return getPropertyName(method.getName());
  }

  /** A getter with no parameters, named getX or isX. */
  public static boolean isSimplePropertyGetter(PsiMethod method) {
    String name = method.getName();
    return method.getParameterList().getParametersCount() == 0 && getPropertyName(name) != null && !name.startsWith("set");
  }

  public static PsiType getPropertyType(PsiMethod method) {
    return method.getReturnType();
  }
}
