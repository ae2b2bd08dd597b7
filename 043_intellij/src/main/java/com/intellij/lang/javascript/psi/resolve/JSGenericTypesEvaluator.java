/*
 * Substitutes generic type parameters in the type of a call or qualified reference. For a call
 * whose target is a function or function proxy, evaluateGenerics collects the declared parameter
 * types. It then checks each argument's type against them and gathers the generic bindings that
 * the assignability check records in a shared ProcessingContext. After that, if the callee
 * expression has a qualifier, evaluateGenericsFromQualifier reads the generic parameter names from
 * the index entry of the type's source file. It turns matching plain types into generic parameters
 * and binds them by position to the qualifier type's generic arguments.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericTypesEvaluator {
  private static JSGenericTypesEvaluator INSTANCE = null;

  protected JSGenericTypesEvaluator() {
  }

  public static JSGenericTypesEvaluator getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new JSGenericTypesEvaluator();
    }
    return INSTANCE;
  }

  public JSType evaluateGenerics(JSType type, final JSExpression methodExpression, @Nullable PsiElement resolvedFunction) {
    // This step needs a parent call expression and a target that is a JSFunction or a proxy whose
    // index type is a function symbol. Otherwise only the qualifier step below runs.
    if (methodExpression != null &&
        methodExpression.getParent() instanceof JSCallExpression &&
        (resolvedFunction instanceof JSFunction ||
         resolvedFunction instanceof JSNamedElementProxy &&
         BaseJSSymbolProcessor.isFunctionSymbol(((JSNamedElementProxy)resolvedFunction).getType()))) {
      final List<JSType> parameterTypes = new ArrayList<>();
      if (resolvedFunction instanceof JSFunction) {
        final JSParameter[] parameters = ((JSFunction)resolvedFunction).getParameters();
        for (JSParameter parameter : parameters) {
          parameterTypes.add(parameter.getType());
        }
      } else {
        // Proxy parameters have no PSI types, so each type is rebuilt from the index type string.
        // Its source is marked explicit when the index item says the type was declared.
        final List<JSNamedElementProxy> proxies = JSIndexEntry.getParametersProxies((JSNamedElementProxy)resolvedFunction);
        for (JSNamedElementProxy proxy : proxies) {
          final JSTypeSource source = JSTypeSourceFactory.createTypeSource(proxy, proxy.getIndexItem().isTypeExplicitlyDeclared());
          parameterTypes.add(JSTypeUtils.createType(proxy.getIndexItem().getTypeString(), source));
        }
      }

      final PsiFile file = resolvedFunction.getContainingFile();
      final Map<String, JSType> genericArguments = new THashMap<>();
      final JSExpression[] arguments = ((JSCallExpression)methodExpression.getParent()).getArguments();
      // One context is shared across all arguments. Bindings are merged into genericArguments in
      // argument order, so a later binding for the same name overwrites an earlier one.
      final ProcessingContext processingContext = new ProcessingContext();

      // Pairs arguments with parameters by position and stops at the shorter list. For example,
      // with 3 arguments and 2 parameters only the first two arguments are checked.
      for(int i = 0; i < arguments.length && i < parameterTypes.size(); i++) {
        final JSType exprType = JSResolveUtil.getExpressionJSType(arguments[i], file);
        final JSType paramType = parameterTypes.get(i);
        // A null parameter type, or an argument that is not directly assignable, adds no bindings.
        if (paramType != null && paramType.isDirectlyAssignableType(exprType, processingContext)) {
          final Map<String, JSType> map = (Map<String, JSType>)processingContext.get(JSTypeUtils.ourGenericArgumentsMapKey);

          if (map != null) {
            genericArguments.putAll(map);
          }
        }
      }
      type = JSTypeUtils.applyGenericArguments(type, genericArguments);
    }

    // Runs even when the call step did not apply, so plain qualified references also get
    // substitution from their qualifier.
    if (methodExpression instanceof JSReferenceExpression) {
      final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
      if(qualifier != null) {
        type = evaluateGenericsFromQualifier(type, qualifier);
      }
    }
    return type;
  }

  protected JSType evaluateGenericsFromQualifier(@NotNull JSType type, @NotNull JSExpression qualifier) {
    List<String> javaScriptGenericParameters = null;

    final JSTypeSource jsTypeSource = type.getSource();
    // Without a source element, javaScriptGenericParameters stays null and the type comes back
    // unchanged.
    final PsiElement sourceElement = jsTypeSource != null ? jsTypeSource.getSourceElement(): null;

    if (sourceElement instanceof JSNamedElement) {
      final JavaScriptIndex index = JavaScriptIndex.getInstance(sourceElement.getProject());
      final JSNamedElementProxy proxy = index.findNamedElementProxy((JSNamedElement)sourceElement);

      if (proxy != null) {
        final JSIndexEntry entry = index.getEntryForFile(sourceElement.getContainingFile());
        if (entry != null) {
          // Generic parameter names are looked up under the namespace of the proxy's index item.
          final List<String> genericParameters = entry.getGenericParameters(proxy.getIndexItem().getNamespace());

          if (genericParameters != null) {
            type = JSTypeUtils.applyCompositeMapping(type, new Function<JSType,JSType>() {
              @Override
              public JSType fun(final JSType type) {
                // Only a JSTypeImpl whose text equals a parameter name, such as "T", is replaced
                // by a JSGenericParameterImpl with the same text and source.
                if (type instanceof JSTypeImpl && genericParameters.contains(type.getTypeText())) {
                  return new JSGenericParameterImpl(type.getTypeText(), type.getSource());
                }
                return type;
              }
            });
            javaScriptGenericParameters = genericParameters;
          }
        }
      }
    }

    // Binding happens only if the mapped type still contains a generic parameter.
    if (javaScriptGenericParameters != null && JSTypeUtils.hasGenericParameter(type)) {
      final JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier, qualifier.getContainingFile());
      final List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
      if (arguments != null) {
        final THashMap<String, JSType> typeArguments = new THashMap();
        // For example, parameters [K, V] with qualifier arguments [string, number] map K to string
        // and V to number. Any surplus on either side is ignored.
        for (int i = 0; i < javaScriptGenericParameters.size() && i < arguments.size(); i++) {
          typeArguments.put(javaScriptGenericParameters.get(i), arguments.get(i));
        }
        type = JSTypeUtils.applyGenericArguments(type, typeArguments);
      }
    }
    return type;
  }
}
