/*
 * Supplies Thymeleaf templates with a "session" variable typed as the servlet HttpSession class,
 * but only when that class can be found in the project. getContextVariables runs the lookup under
 * RecursionManager, so a nested request to this same provider gets an empty set instead of
 * recursing. Each variable it builds first reports the variables gathered from the class's lone
 * setAttribute method when its declarations are processed. After that it falls back to the
 * ordinary declarations.
 */
package com.intellij.thymeleaf.providers.contexts;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.thymeleaf.lang.support.ThymeleafContextVariablesProvider;
import com.intellij.thymeleaf.lang.support.ThymeleafElementProcessor;
import com.intellij.thymeleaf.lang.support.beans.ThymeleafVariable;
import com.intellij.thymeleaf.lang.support.utils.ThymeleafCommonUtil;
import com.intellij.util.containers.HashSet;
import com.intellij.util.containers.hash.HashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ThymeleafSessionContextVariableProvider extends ThymeleafContextVariablesProvider {
  public static final String SET_ATTRIBUTE_METHOD_NAME = "setAttribute";

  /**
   * Maps each variable name to the fully qualified name of its class. It is filled once by the
   * static block below and only read afterwards.
   */
  private static Map<String, String> myMap = new HashMap<>();

  static {
    myMap.put("session", "javax.servlet.http.HttpSession");
  }

  @Override
  @NotNull
  public Collection<? extends PsiVariable> getContextVariables(@NotNull final PsiElement contextElement) {
    Collection<? extends PsiVariable> variables = RecursionManager.doPreventingRecursion(this, false, () -> {
        return doCalculateInitVariables(contextElement);
    });
    return variables == null ? Collections.emptySet() : variables;
  }


  @NotNull
  private static Collection<? extends PsiVariable> doCalculateInitVariables(@NotNull PsiElement contextElement) {
    Collection<ThymeleafVariable> variables = new HashSet<>();

    Project project = contextElement.getProject();
    for (Map.Entry<String, String> entry : myMap.entrySet()) {
      // allScope covers project and library classes, so HttpSession also resolves from a
      // dependency jar. When the class is absent the variable is simply not offered.
      PsiClass aClass =
        JavaPsiFacade.getInstance(project).findClass(entry.getValue(), GlobalSearchScope.allScope(project));
      if (aClass != null) {
        ThymeleafVariable variable =
          new ThymeleafVariable(entry.getKey(), PsiTypesUtil.getClassType(aClass), aClass) {
            @Override
            public boolean processDeclarations(@NotNull ThymeleafElementProcessor processor) {
              // variables stored through a single setAttribute method are offered as well
              final PsiMethod[] setVariableMethods = aClass.findMethodsByName(SET_ATTRIBUTE_METHOD_NAME, false);
              // The extra variables are added only when exactly one setAttribute method is
              // declared in the class itself, since the false argument leaves out base classes.
              // With zero or several overloads this step is skipped.
              if (setVariableMethods.length == 1) {
                final Collection<ThymeleafVariable> initVariables =
                  ThymeleafCommonUtil.getInitVariables(setVariableMethods[0]).values();
                for (ThymeleafVariable initVariable : initVariables) {
                  if (!processor.processVariable(initVariable, PsiSubstitutor.EMPTY)) {
                    break;
                  }
                }
              }
              return super.processDeclarations(processor);
            }
          };
        variables.add(variable);
      }
    }

    return variables;
  }
}
