/*
 * Registers four UAST reference providers, each keyed by a pattern that matches a string
 * expression given to one annotation attribute: Qualifier value, Resource name, DependsOn value
 * and Scope value. The platform runs the matching provider on such an expression to build its
 * references, and all four registrations pass the same priority of 0.0.
 */
package com.intellij.spring.references

import com.intellij.patterns.uast.UastPatterns.injectionHostUExpression
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar

/**
 * Joins the UAST reference providers to the string values of the Spring annotations that name beans, qualifiers and
 * scopes.
 */
class SpringUastReferenceContributor : PsiReferenceContributor() {
    override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
        registrar.registerUastReferenceProvider(
            injectionHostUExpression().annotationParam("org.springframework.beans.factory.annotation.Qualifier", "value"),
            SpringUastQualifierNameReferenceProvider(), 0.0)
        registrar.registerUastReferenceProvider(
            injectionHostUExpression().annotationParam("javax.annotation.Resource", "name"),
            SpringUastBeanNameReferenceProvider(), 0.0)
        registrar.registerUastReferenceProvider(
            injectionHostUExpression().annotationParam("org.springframework.context.annotation.DependsOn", "value"),
            SpringUastBeanReferenceProvider(), 0.0)
        registrar.registerUastReferenceProvider(
            injectionHostUExpression().annotationParam("org.springframework.context.annotation.Scope", "value"),
            SpringUastBeanScopeReferenceProvider(), 0.0)
    }
}
