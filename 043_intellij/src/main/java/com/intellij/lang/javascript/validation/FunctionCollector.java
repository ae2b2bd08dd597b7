/*
 * Gathers the functions of a class by name, holding at most two per name and only when they differ
 * in kind, such as a getter and a setter. Each map value is a single JSFunction or a two-element
 * array of them. The LinkedHashMap keeps names in the order they were first added, which is the
 * order getFunctions returns. collectAllVisibleClassFunctions fills a collector by walking the
 * class and its hierarchy.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionCollector {

  /**
   * Reuses the given collector when it is not null. Constructors are skipped, and the filter
   * excludes a function only when it returns FALSE; null or TRUE keeps it. Because add ignores a
   * second function of the same name and kind, the first one visited wins.
   */
  public static FunctionCollector collectAllVisibleClassFunctions(JSClass jsClass,
      FunctionCollector collectAllVisibleClassFunctionsWithNSdFunctions, @Nullable final Function<JSFunction, Boolean> prebuiltBooleanFunction) {
    final FunctionCollector functions = collectAllVisibleClassFunctionsWithNSdFunctions != null ?
                                        collectAllVisibleClassFunctionsWithNSdFunctions : new FunctionCollector();
    jsClass.processDeclarations(new ResolveProcessor(null){
      {
        setToProcessHierarchy(true);
        setLocalResolve(true);
        setSkipImplicitDeclarations(true);
      }

      @Override
      public boolean execute(@NotNull PsiElement element, ResolveState state) {
        if (element instanceof JSFunction) {
          final JSFunction function = (JSFunction)element;
          if (function.isConstructor()) return true;
          Boolean byHandValue;
          if (prebuiltBooleanFunction != null &&
              (byHandValue = prebuiltBooleanFunction.fun(function)) != null &&
              !byHandValue) return true;
          functions.add(function);
        }
        return true;
      }
    }, ResolveState.initial(), jsClass, jsClass);

    return functions;
  }

  /**
   * Maps a function name to a JSFunction or to a JSFunction[] of two functions of different kinds.
   */
  private final Map<String, Object> functions;

  public FunctionCollector() {
    functions = new LinkedHashMap<String, Object>();
  }

  public JSFunction findFunctionWithTheSameKind(String functionName, JSFunction.FunctionKind kind) {
    Object f = functions.get(functionName);

    // A single stored function of another kind counts as no match.
    if (f instanceof JSFunction && ((JSFunction)f).getKind() != kind) {
      f = null;
    } else if (f instanceof JSFunction[]) {
      final JSFunction[] jsFunctions = (JSFunction[])f;
      f = null;
      for (JSFunction fun : jsFunctions) {
        if (fun.getKind() == kind) {
          f = fun;
          break;
        }
      }
    }
    // Returns null when the name is absent or no stored function has the requested kind.
    return (JSFunction)f;
  }

  public void add(JSFunction function) {
    String functionName = function.getName();
    Object oldFunction = functions.get(functionName);

    // Example: adding get x and then set x stores the pair [get x, set x]. A further function
    // named x is ignored because only a single entry is ever widened to a pair.
    if (oldFunction == null) {
      functions.put(functionName, function);
    } else if (oldFunction instanceof JSFunction) {
      final JSFunction jsFunction = (JSFunction)oldFunction;
      if (null == findFunctionWithTheSameKind(functionName, function.getKind())) {
        functions.put(functionName, new JSFunction[]{ jsFunction, function});
      }
    }
  }

  /**
   * A single entry is removed only if its kind matches. A pair collapses to the member whose kind
   * does not match, for example [get x, set x] without the setter leaves get x.
   */
  public void removeFunctionByNameAndKind(String functionName, JSFunction.FunctionKind kind) {
    Object oldFunction = functions.get(functionName);

    if (oldFunction instanceof JSFunction && ((JSFunction)oldFunction).getKind() == kind) {
      functions.remove(functionName);
    } else if (oldFunction instanceof JSFunction[]) {
      final JSFunction[] array = (JSFunction[])oldFunction;
      functions.put(functionName,  array[0].getKind() == kind ? array[1] : array[0]);
    }
  }

  /**
   * Flattens the map, listing both members of a pair in stored order.
   */
  public Collection<JSFunction> getFunctions() {
     List<JSFunction> result = new ArrayList<JSFunction>();
    for(Map.Entry<String,Object> function: functions.entrySet()) {
      final Object functionValue = function.getValue();
      if (functionValue instanceof JSFunction[]) {
        for(JSFunction fun:(JSFunction[])functionValue) {
          result.add(fun);
        }
      }
      else result.add((JSFunction)functionValue);
    }
    return result;
  }

  public boolean hasFunctionWithTheSameKind(final String functionName, final JSFunction.FunctionKind kind) {
    return findFunctionWithTheSameKind(functionName, kind) != null;
  }
}
