/*
 * Offers Spring Security context to templates: every property of Authentication that has a known
 * type becomes a variable, and "principal" is retyped to UserDetails. An implicit "_csrf" variable
 * typed as CsrfToken is also offered. Classes are resolved in the module scope with its
 * dependencies and libraries, so nothing is returned when the element has no module or when a
 * class is missing. getContextMethods adds the WebSecurityExpressionRoot methods only when the
 * context attribute uses a namespace from the version 3 or version 4 Spring Security dialect.
 */
package com.intellij.thymeleaf.providers.contexts.spring;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PropertyUtilBase;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.spring.security.model.xml.converters.SecurityExpressionRootMethodsUtil;
import com.intellij.thymeleaf.dialects.springSecurity.springSecurity3.ThymeleafSpringSecurityDialect3;
import com.intellij.thymeleaf.dialects.springSecurity.springSecurity4.ThymeleafSpringSecurityDialect4;
import com.intellij.thymeleaf.lang.support.ThymeleafContextVariablesProvider;
import com.intellij.thymeleaf.lang.support.beans.ThymeleafVariable;
import com.intellij.thymeleaf.lang.support.utils.ThymeleafCommonUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.hash.HashMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ThymeleafSpringSecurityContextVariableProvider extends ThymeleafContextVariablesProvider {

  /**
   * Maps each implicit variable name to its class name. It is filled once in the static block and
   * only iterated afterwards.
   */
  private static Map<String, String> myImplicitSecurityVariablesMap = new HashMap<>();

  static {
    myImplicitSecurityVariablesMap.put("_csrf", "org.springframework.security.web.csrf.CsrfToken");
  }

  @Override
  @NotNull
  public Collection<? extends PsiVariable> getContextVariables(@NotNull PsiElement contextElement) {
    Collection<PsiVariable> variables = ContainerUtil.newHashSet();

    final Module module = ModuleUtilCore.findModuleForPsiElement(contextElement);
    JavaPsiFacade psiFacade = JavaPsiFacade.getInstance(contextElement.getProject());

    if (module != null) {
      GlobalSearchScope scope = GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module);
      PsiClass aClass = psiFacade.findClass("org.springframework.security.core.Authentication", scope);

      if (aClass != null) {
        Map<String, PsiMethod> properties = PropertyUtilBase.getAllProperties(aClass, false, true);
        for (Map.Entry<String, PsiMethod> entry : properties.entrySet()) {
          PsiMethod method = entry.getValue();
          PsiType propertyType = PropertyUtilBase.getPropertyType(method);
          // Properties whose type cannot be worked out from the accessor are skipped.
          if (propertyType != null) {
            String name = entry.getKey();
            // The declared type of principal is replaced with UserDetails so that its members can
            // be completed. If UserDetails is not found in scope, the declared type is kept.
            if (name.equals("principal")) {
              PsiClass userDetailsClass = psiFacade.findClass("org.springframework.security.core.userdetails.UserDetails", scope);
              if (userDetailsClass != null) {
                propertyType = PsiTypesUtil.getClassType(userDetailsClass);
              }
            }
            variables.add(new ThymeleafVariable(name, propertyType, method));
          }
        }
      }

      for (Map.Entry<String, String> entry : myImplicitSecurityVariablesMap.entrySet()) {
        PsiClass aSecurityClass = psiFacade.findClass(entry.getValue(), scope);
        if (aSecurityClass != null) {
          // Implicit variables point at the class itself rather than at an accessor method.
          variables.add(new ThymeleafVariable(entry.getKey(), PsiTypesUtil.getClassType(aSecurityClass), aSecurityClass));
        }
      }
    }

    return variables;
  }

  @Override
  public Collection<PsiMethod> getContextMethods(@NotNull PsiElement contextElement) {
    // Outside a security dialect attribute, or when the element has no module, the methods from
    // the superclass are used.
    if (isSpringSecurityDialect(contextElement)) {
      final Module module = ModuleUtilCore.findModuleForPsiElement(contextElement);
      if (module != null) {
        return SecurityExpressionRootMethodsUtil
                .getExpressionRootMethods(module, "org.springframework.security.web.access.expression.WebSecurityExpressionRoot");
      }
    }
    return super.getContextMethods(contextElement);
  }

  private static boolean isSpringSecurityDialect(PsiElement contextElement) {
    final XmlAttribute contextAttribute = ThymeleafCommonUtil.getContextAttribute(contextElement);
    if (contextAttribute != null) {
      final String ns = contextAttribute.getNamespace();
      // Namespaces are compared exactly. A null namespace matches nothing, because
      // String.equals(null) returns false.
      for (String sec_ns : collectUris()) {
        if (sec_ns.equals(ns)) {
          return true;
        }
      }
    }
    return false;
  }

  private static String[] collectUris() {
    String[] uris;
    String[] uris2 = ThymeleafSpringSecurityDialect3.THYMELEAF_SECURITY_URIS;
    String[] uris3 = ThymeleafSpringSecurityDialect4.THYMELEAF_SECURITY_URIS;
    // Both dialects' URI arrays are merged again on every call to isSpringSecurityDialect.
    uris = ArrayUtil.mergeArrays(uris2, uris3);
    return uris;
  }
}
