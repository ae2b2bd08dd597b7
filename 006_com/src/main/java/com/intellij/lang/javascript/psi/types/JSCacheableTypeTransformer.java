package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecursiveTypeTransformer;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;

/** A type transformation given as a function, applied by transformTypeHierarchy to every type the hierarchy is made of. */
public class JSCacheableTypeTransformer implements JSRecursiveTypeTransformer {
  private final Function<? super JSType, ? extends JSType> myFunction;

  public JSCacheableTypeTransformer(@NotNull Function<? super JSType, ? extends JSType> function) {
    myFunction = function;
  }

  @Override
  public JSType fun(JSType type) {
    return myFunction.fun(type);
  }
}
