/*
 * Resolves a property name in an object literal against the class of the literal's expected type.
 * doResolve finds the expected type of the literal that holds the property and resolves it to a
 * class. It then walks that class's declarations, including the class hierarchy, and collects
 * every declaration matching the property name. If no class or no match is found, the property
 * resolves to itself.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPropertyNameReference;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSPropertyNameResolver implements JSResolveUtil.Resolver<JSPropertyNameReference> {
  private final JSPropertyNameReference myProperty;

  public JSPropertyNameResolver(final JSPropertyNameReference property) {
    myProperty = property;
  }

  public ResolveResult[] doResolve() {
    final JSProperty property = myProperty.getElement();

    // The cast requires that the property's parent is an object literal.
    final JSType type = JSDialectSpecificHandlersFactory.findExpectedType((JSObjectLiteralExpression)property.getParent());
    if (type != null) {
      final JSClass jsClass = type.resolveClass();
      if (jsClass != null) {
        final List<ResolveResult> results = new ArrayList<>();

        // The processor looks up the property's name, processes the whole hierarchy and skips
        // implicit declarations.
        jsClass.processDeclarations(new ResolveProcessor(property.getName()) {
          {
            setToProcessHierarchy(true);
            setSkipImplicitDeclarations(true);
          }

          @Override
          public boolean execute(@NotNull PsiElement element, final ResolveState state) {
            results.add(new JSResolveResult(element));
            // Returning true keeps the walk going, so every matching declaration is collected
            // rather than only the first.
            return true;
          }

          public void handleEvent(final PsiScopeProcessor.Event event, final Object associated) {

          }
        }, ResolveState.initial(), property, property);

        // When the class yields no matches, control falls through to the same self-result used for
        // an unresolved type.
        if (!results.isEmpty()) return results.toArray(new ResolveResult[results.size()]);
      }
    }

    // when expected type can't be resolved we do not consider property as unresolved
    return new ResolveResult[] {new JSResolveResult(property)};
  }
}
