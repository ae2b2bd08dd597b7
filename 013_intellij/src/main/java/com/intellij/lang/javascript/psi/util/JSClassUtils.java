package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers about classes.
 */
public final class JSClassUtils {
  private JSClassUtils() {
  }

  /** Whether the dialect writes classes the ECMAScript 6 way (`class A extends B {}`), as ES6 and TypeScript do. */
  /** The text of the any type in the dialect of the context ("any" in TypeScript, "*" elsewhere). */
  public static @NotNull String getAnyTypeString(@Nullable com.intellij.psi.PsiElement context, boolean isStrict) {
    return com.intellij.lang.javascript.psi.types.JSAnyType.get(context, isStrict)
      .getTypeText(com.intellij.lang.javascript.psi.JSType.TypeTextFormat.CODE);
  }

  public static boolean isES6ClassImplementation(@Nullable DialectOptionHolder dialect) {
    return dialect != null && (dialect.isECMA6 || dialect.isTypeScript);
  }

  /** Whether the dialect of the element has classes: ActionScript, and the dialects with ECMAScript 6 classes. */
  public static boolean canHaveClasses(@Nullable com.intellij.psi.PsiElement element) {
    DialectOptionHolder dialect = com.intellij.lang.javascript.DialectDetector.dialectOfElement(element);
    return dialect != null && (dialect.isECMA4 || isES6ClassImplementation(dialect));
  }

  /** The head of a class method of that name in the dialect of the context: "function name" in ActionScript, the name elsewhere. */
  public static @NotNull String createClassFunctionName(@NotNull String name, @NotNull com.intellij.psi.PsiElement context) {
    return com.intellij.lang.javascript.DialectDetector.isActionScript(context) ? "function " + name : name;
  }

  /** The implicit {@code prototype} property of the class. */
  public static @NotNull com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement getImplicitPrototypeProperty(@NotNull JSClass clazz) {
    return new com.intellij.lang.javascript.psi.stubs.impl.JSImplicitPrototypeElementImpl(clazz);
  }

  /** Told each class of a hierarchy walk; false stops the walk. */
  public interface JSClassHierarchyProcessor {
    boolean process(@NotNull JSClass<?> aClass, @NotNull JSTypeSubstitutor typeSubstitutor, boolean fromImplements,
                    boolean fromStaticContext, int depth);
  }

  /** The short form of {@link JSClassHierarchyProcessor}, without the static flag and depth. */
  public interface JSSimpleClassHierarchyProcessor {
    boolean process(@NotNull JSClass<?> aClass, @NotNull JSTypeSubstitutor typeSubstitutor, boolean fromImplements);
  }

  public static boolean processClassesInHierarchy(@Nullable JSClass<?> clazz, boolean includeInterfaces,
                                                  @NotNull JSSimpleClassHierarchyProcessor processor) {
    return processClassesInHierarchy(clazz, includeInterfaces,
                                     (aClass, substitutor, fromImplements, isStatic, depth) -> processor.process(aClass, substitutor, fromImplements));
  }

  public static boolean processClassesInHierarchy(@Nullable JSClass<?> clazz, boolean includeInterfaces,
                                                  @NotNull JSSimpleClassHierarchyProcessor processor,
                                                  @NotNull Condition<? super JSClass> superFilter, @NotNull JSTypeSubstitutor substitutor) {
    return processClassesInHierarchy(clazz, includeInterfaces,
                                     (aClass, typeSubstitutor, fromImplements, isStatic, depth) -> processor.process(aClass, typeSubstitutor, fromImplements),
                                     superFilter, substitutor);
  }

  public static boolean processClassesInHierarchy(@Nullable JSClass<?> clazz, boolean includeInterfaces,
                                                  @NotNull JSClassHierarchyProcessor processor) {
    return processClassesInHierarchy(clazz, includeInterfaces, processor, Conditions.alwaysTrue(), JSTypeSubstitutor.EMPTY);
  }

  public static boolean processClassesInHierarchy(@Nullable JSClass<?> clazz, boolean includeInterfaces,
                                                  @NotNull JSClassHierarchyProcessor processor,
                                                  @NotNull Condition<? super JSClass> superFilter, @NotNull JSTypeSubstitutor substitutor) {
    return processClassesInHierarchy(clazz, includeInterfaces, processor, superFilter, substitutor, 0);
  }

  /**
   * Walks clazz and then its supers depth-first, each class once; the classes of the implements
   * list (and everything above them) are told with fromImplements. Interfaces are walked only with
   * includeInterfaces, and a class named "Object" or one superFilter refuses is never walked. The result is false only when
   * the processor stopped the walk.
   */
  public static boolean processClassesInHierarchy(@Nullable JSClass<?> clazz, boolean includeInterfaces,
                                                  @NotNull JSClassHierarchyProcessor processor,
                                                  @NotNull Condition<? super JSClass> superFilter, @NotNull JSTypeSubstitutor substitutor,
                                                  int startDepth) {
    if (clazz == null) return true;
    return walk(clazz, includeInterfaces, processor, superFilter, substitutor, false, startDepth, new HashSet<>());
  }

  private static boolean walk(@NotNull JSClass<?> clazz, boolean includeInterfaces, @NotNull JSClassHierarchyProcessor processor,
                              @NotNull Condition<? super JSClass> superFilter, @NotNull JSTypeSubstitutor substitutor,
                              boolean fromImplements, int depth, @NotNull Set<JSClass<?>> visited) {
    if (!visited.add(clazz)) return true;
    if (!processor.process(clazz, substitutor, fromImplements, false, depth)) return false;
    for (JSClass<?> superClass : clazz.getSuperClasses()) {
      if (canInclude(includeInterfaces, superClass) && superFilter.value(superClass) &&
          !walk(superClass, includeInterfaces, processor, superFilter, substitutor, fromImplements, depth + 1, visited)) {
        return false;
      }
    }
    if (!includeInterfaces) return true;
    for (JSClass<?> anInterface : clazz.getImplementedInterfaces()) {
      if (canInclude(true, anInterface) && superFilter.value(anInterface) &&
          !walk(anInterface, true, processor, superFilter, substitutor, true, depth + 1, visited)) {
        return false;
      }
    }
    return true;
  }

  private static boolean canInclude(boolean includeInterfaces, @Nullable JSClass<?> superClass) {
    return superClass != null && (includeInterfaces || !superClass.isInterface()) && !"Object".equals(superClass.getName());
  }

  /**
   * The constructor a call of an ECMAScript 6 class runs: the class's own, else the nearest one of its superclasses
   * (a class without a constructor takes its parent's); empty when no class of the chain declares one.
   */
  public static com.intellij.psi.ResolveResult @NotNull [] resolveES6Constructor(@NotNull JSClass clazz, @Nullable com.intellij.psi.PsiElement place) {
    Set<JSClass> visited = new HashSet<>();
    JSClass current = clazz;
    while (current != null && visited.add(current)) {
      com.intellij.lang.javascript.psi.JSFunction constructor = current.getConstructor();
      if (constructor != null) {
        return new com.intellij.psi.ResolveResult[]{new com.intellij.lang.javascript.psi.resolve.JSResolveResult(constructor)};
      }
      JSClass[] supers = current.getSuperClasses();
      current = supers.length > 0 ? supers[0] : null;
    }
    return com.intellij.psi.ResolveResult.EMPTY_ARRAY;
  }

  /** The types of the type arguments written in an extends or implements entry (A<B, C>), in their order. */
  public static @NotNull java.util.List<com.intellij.lang.javascript.psi.JSType> buildTypeArguments(
    @NotNull com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember member) {
    java.util.List<com.intellij.lang.javascript.psi.JSType> result = new java.util.ArrayList<>();
    for (com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration argument : member.getTypeArguments()) {
      result.add(argument.getJSType());
    }
    return result;
  }
}
