/*
 * Extension point through which other plugins supply variables and methods that Thymeleaf
 * expressions can see in a given context.
 */
package com.intellij.thymeleaf.lang.support;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiVariable;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public abstract class ThymeleafContextVariablesProvider {

    /**
     * Implementations are registered under this extension point name and looked up through it.
     */
    public static ExtensionPointName<ThymeleafContextVariablesProvider> EP_NAME = new ExtensionPointName<ThymeleafContextVariablesProvider>("com.intellij.thymeleaf.context.variables");

    /**
     * Must return a non-null collection for the given context element; an empty collection means
     * no extra variables.
     */
    @NotNull
    public abstract Collection<? extends PsiVariable> getContextVariables(@NotNull PsiElement context);

    /**
     * By default no methods are contributed; subclasses override this to add some.
     */
    public Collection<PsiMethod> getContextMethods(@NotNull PsiElement contextElement) {
        return Collections.emptySet();
    }

}
