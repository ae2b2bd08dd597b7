package com.intellij.lang.javascript.search;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSImplementedInterfacesIndex;
import com.intellij.lang.javascript.psi.stubs.JSSuperClassIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Searches of the classes below a class: those that extend it, and those that implement an interface. */
public final class JSClassSearch {
  private JSClassSearch() {
  }

  /** The classes (and interfaces) that extend the class; when deep, also those that extend them, and so on. */
  public static @NotNull Query<JSClass> searchClassInheritors(@NotNull JSClass clazz, boolean deep) {
    return consumer -> processInheritors(clazz, deep, consumer, new HashSet<>());
  }

  /**
   * The classes that implement the interface; when deep, also those that implement an interface extending it, and the
   * classes that extend an implementation.
   */
  public static @NotNull Query<JSClass> searchInterfaceImplementations(@NotNull JSClass anInterface, boolean deep) {
    return consumer -> {
      Set<JSClass> visited = new HashSet<>();
      List<JSClass> interfaces = new ArrayList<>();
      interfaces.add(anInterface);
      if (deep) processInheritors(anInterface, true, sub -> !sub.isInterface() || interfaces.add(sub), new HashSet<>());
      for (JSClass current : interfaces) {
        for (JSClass implementation : findDirect(current, JSImplementedInterfacesIndex.KEY)) {
          if (!visited.add(implementation)) continue;
          if (!consumer.process(implementation)) return false;
          if (deep && !processInheritors(implementation, true, consumer, visited)) return false;
        }
      }
      return true;
    };
  }

  private static boolean processInheritors(@NotNull JSClass clazz, boolean deep, @NotNull Processor<? super JSClass> consumer,
                                           @NotNull Set<JSClass> visited) {
    for (JSClass inheritor : findDirect(clazz, JSSuperClassIndex.KEY)) {
      if (!visited.add(inheritor)) continue;
      if (!consumer.process(inheritor)) return false;
      if (deep && !processInheritors(inheritor, true, consumer, visited)) return false;
    }
    return true;
  }

  /** The classes the index lists under the class's name whose extends (or implements) list resolves to this very class. */
  private static @NotNull Collection<JSClass> findDirect(@NotNull JSClass clazz, @NotNull StubIndexKey<String, JSClass> key) {
    String name = clazz.getName();
    if (name == null) return List.of();
    Collection<JSClass> result = new ArrayList<>();
    for (JSClass candidate : StubIndex.getElements(key, name, clazz.getProject(), GlobalSearchScope.allScope(clazz.getProject()), JSClass.class)) {
      JSClass[] supers = key == JSSuperClassIndex.KEY ? candidate.getSuperClasses() : candidate.getImplementedInterfaces();
      if (candidate != clazz && supers != null && Arrays.asList(supers).contains(clazz)) result.add(candidate);
    }
    return result;
  }
}
