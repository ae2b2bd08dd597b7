package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Questions about the class hierarchy.
 */
public final class JSInheritanceUtil {
  private JSInheritanceUtil() {
  }

  /** Whether {@code parent} is a proper ancestor (class or interface) of {@code clazz}. */
  public static boolean isParentClass(@NotNull JSClass clazz, @NotNull JSClass parent) {
    return isParentClass(clazz, parent, true);
  }

  /**
   * Whether {@code parent} is an ancestor (class or interface) of {@code clazz}; when not
   * {@code strict}, a class counts as its own parent.
   */
  public static boolean isParentClass(@NotNull JSClass clazz, @NotNull JSClass parent, boolean strict) {
    return isParentClass(clazz, parent, strict, null);
  }

  /** As above; the supers are those the classes themselves declare, whatever {@code context}. */
  public static boolean isParentClass(@NotNull JSClass clazz, @NotNull JSClass parent, boolean strict, @Nullable PsiElement context) {
    if (!strict && clazz.equals(parent)) return true;
    Set<JSClass> visited = new HashSet<>();
    Deque<JSClass> queue = new ArrayDeque<>();
    queue.add(clazz);
    while (!queue.isEmpty()) {
      JSClass current = queue.poll();
      if (!visited.add(current)) continue;
      for (JSClass[] supers : new JSClass[][]{current.getSuperClasses(), current.getImplementedInterfaces()}) {
        if (supers == null) continue;
        for (JSClass superClass : supers) {
          if (superClass == null) continue;
          if (superClass.equals(parent)) return true;
          queue.add(superClass);
        }
      }
    }
    return false;
  }
  /**
   * Hands the processor the methods of the super classes and interfaces that the function overrides
   * (same name and kind), nearest first, while it returns true; false once it has stopped.
   */
  public static boolean processNearestOverriddenMethods(@NotNull com.intellij.lang.javascript.psi.JSFunctionItem function,
                                                        @NotNull com.intellij.util.Processor<? super JSFunction> processor) {
    if (!(function instanceof JSFunction) || function.getName() == null) return true;
    JSClass clazz = PsiTreeUtil.getParentOfType((JSFunction)function, JSClass.class);
    if (clazz == null) return true;
    Set<JSClass> visited = new HashSet<>();
    Deque<JSClass> queue = new ArrayDeque<>();
    queue.add(clazz);
    while (!queue.isEmpty()) {
      JSClass current = queue.poll();
      if (!visited.add(current)) continue;
      if (current != clazz) {
        JSFunction superFunction = current.findFunctionByNameAndKind(function.getName(), ((JSFunction)function).getKind());
        if (superFunction != null && superFunction != function && !processor.process(superFunction)) return false;
      }
      for (JSClass[] supers : new JSClass[][]{current.getSuperClasses(), current.getImplementedInterfaces()}) {
        if (supers == null) continue;
        for (JSClass superClass : supers) {
          if (superClass != null) queue.add(superClass);
        }
      }
    }
    return true;
  }

  /** Whether other methods can override the function: a method of a class, not a constructor, neither static nor private. */
  public static boolean canBeSuperMethod(@NotNull JSFunction function) {
    if (!(function.getParent() instanceof JSClass) || function.isConstructor()) return false;
    com.intellij.lang.javascript.psi.ecmal4.JSAttributeList attributes = function.getAttributeList();
    return attributes == null || !attributes.hasModifier(com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.ModifierType.STATIC) &&
                                 attributes.getAccessType() != com.intellij.lang.javascript.psi.ecmal4.JSAttributeList.AccessType.PRIVATE;
  }

  /** The methods at the top of the override chains of the function: those it overrides that override nothing; itself when it overrides nothing. */
  public static @NotNull java.util.Collection<JSFunction> findTopMethods(@NotNull JSFunction function) {
    Set<JSFunction> tops = new java.util.LinkedHashSet<>();
    processNearestOverriddenMethods(function, overridden -> {
      if (processNearestOverriddenMethods(overridden, superMethod -> false)) tops.add(overridden);
      return true;
    });
    if (tops.isEmpty()) tops.add(function);
    return tops;
  }

  /** Whether the method overrides a method of a super class or interface, so that a change of its signature goes through the hierarchy. */
  public static boolean participatesInHierarchy(@NotNull JSFunction function) {
    return !processNearestOverriddenMethods(function, overridden -> false);
  }

  /**
   * The parameter at the same place in the nearest method of a super class or interface that the
   * function overrides (same name and kind), or null.
   */
  public static @Nullable JSParameter findMatchedSuperParameter(@NotNull JSParameter parameter, @NotNull JSFunction function) {
    JSClass clazz = PsiTreeUtil.getParentOfType(function, JSClass.class);
    int index = java.util.Arrays.asList(function.getParameterVariables()).indexOf(parameter);
    if (clazz == null || index < 0 || function.getName() == null) return null;
    Set<JSClass> visited = new HashSet<>();
    Deque<JSClass> queue = new ArrayDeque<>();
    queue.add(clazz);
    while (!queue.isEmpty()) {
      JSClass current = queue.poll();
      if (!visited.add(current)) continue;
      if (current != clazz) {
        JSFunction superFunction = current.findFunctionByNameAndKind(function.getName(), function.getKind());
        if (superFunction != null && superFunction != function) {
          JSParameter[] superParameters = superFunction.getParameterVariables();
          return index < superParameters.length ? superParameters[index] : null;
        }
      }
      for (JSClass[] supers : new JSClass[][]{current.getSuperClasses(), current.getImplementedInterfaces()}) {
        if (supers == null) continue;
        for (JSClass superClass : supers) {
          if (superClass != null) queue.add(superClass);
        }
      }
    }
    return null;
  }
}
