package com.intellij.lang.javascript.search;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Query;
import org.jetbrains.annotations.NotNull;

/** Searches of the methods below a method: those of the classes below its class with the same name and kind. */
public final class JSFunctionsSearch {
  private JSFunctionsSearch() {
  }

  /** The methods of the classes extending the method's class (deep: of all classes below it) that override it. */
  public static @NotNull Query<JSFunction> searchOverridingFunctions(@NotNull JSFunction function, boolean deep) {
    JSClass clazz = PsiTreeUtil.getParentOfType(function, JSClass.class);
    return clazz == null ? consumer -> true : sameMethods(JSClassSearch.searchClassInheritors(clazz, deep), function);
  }

  /** The methods of the classes implementing the method's interface (deep: also below those) that implement it. */
  public static @NotNull Query<JSFunction> searchImplementingFunctions(@NotNull JSFunction function, boolean deep) {
    JSClass anInterface = PsiTreeUtil.getParentOfType(function, JSClass.class);
    return anInterface == null ? consumer -> true : sameMethods(JSClassSearch.searchInterfaceImplementations(anInterface, deep), function);
  }

  private static @NotNull Query<JSFunction> sameMethods(@NotNull Query<JSClass> classes, @NotNull JSFunction function) {
    return consumer -> function.getName() == null || classes.forEach(clazz -> {
      JSFunction same = clazz.findFunctionByNameAndKind(function.getName(), function.getKind());
      return same == null || consumer.process(same);
    });
  }
}
