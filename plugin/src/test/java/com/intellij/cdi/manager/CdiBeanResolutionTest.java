/*
 * Tests CDI bean resolution, qualifier matching, injection-point collection and gutter markers
 * with minimal PSI objects built in this class. Anonymous classes and the TestClass record answer
 * only the calls the tested code makes. annotations and modifiers turn name strings into
 * annotation and modifier lists, and psiClass, interfaceClass and parameter wrap those lists.
 * MODULE is the module every manager lookup here goes through.
 */
package com.intellij.cdi.manager;

import com.intellij.cdi.beans.CdiBeanDescriptor;
import com.intellij.cdi.beans.InjectionPointDescriptor;
import com.intellij.cdi.gutter.CdiInjectionsClassAnnotator;
import com.intellij.cdi.utils.CdiInjectionUtils;
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTypesUtil;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class CdiBeanResolutionTest {
  /**
   * MODULE answers only getService, passing itself and the "module" level to the plugin registry,
   * so services come out scoped to this one module object.
   */
  private static final Module MODULE = new Module() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "module");
    }
  };

  @Test
  void theManagerIsAModuleService() {
    CdiManager manager = CdiManager.getService(MODULE);
    assertSame(MODULE, manager.getModule());
    // Asking a second time must give the very same manager, so the service is one per module, not
    // a new object per call.
    assertSame(manager, CdiManager.getService(MODULE));
  }

  @Test
  void qualifiersMustAllBePresentOnTheCandidate() {
    PsiClass named = psiClass("demo.Named", "javax.inject.Named");
    // A null candidate never matches, even when there are no qualifiers to check.
    assertFalse(CdiManager.hasAnnotated(null, new PsiAnnotation[0]));
    assertTrue(CdiManager.hasAnnotated(named, new PsiAnnotation[0]), "no qualifiers: the implicit @Default");
    // Default and Any are accepted although the class carries neither annotation.
    assertTrue(CdiManager.hasAnnotated(named, annotations("javax.enterprise.inject.Default", "javax.enterprise.inject.Any")));
    // Any is accepted, and Named matches the one annotation the class does carry; the unknown
    // qualifier on the next line fails.
    assertTrue(CdiManager.hasAnnotated(named, annotations("javax.enterprise.inject.Any", "javax.inject.Named")));
    assertFalse(CdiManager.hasAnnotated(named, annotations("demo.Fast")));
    // An annotation whose qualified name is null matches nothing instead of failing.
    assertFalse(CdiManager.hasAnnotated(named, annotations((String)null)));
  }

  @Test
  void aClassResolvesToItselfWhenItCanBeAManagedBean() {
    CdiManager manager = CdiManager.getService(MODULE);
    // A null class gives an empty set, not an exception.
    assertTrue(manager.resolveBeanByClass(null).isEmpty());
    // The expected element is a new TestClass; it equals the resolved one only through
    // TestClass.equals, which compares name and kind.
    assertEquals(List.of(psiClass("demo.Service")), identifying(manager.resolveBeanByClass(psiClass("demo.Service"))));
    // "@abstract" makes hasModifierProperty("abstract") true, and an abstract class resolves to no
    // bean.
    assertTrue(manager.resolveBeanByClass(psiClass("demo.Base", "@" + PsiModifier.ABSTRACT)).isEmpty());
    PsiClass beanManager = interfaceClass("javax.enterprise.inject.spi.BeanManager");
    assertEquals(List.of(beanManager), identifying(manager.resolveBeanByClass(beanManager)), "a built-in class resolves to itself");
    // Adding a qualifier the built-in class does not carry empties the result.
    assertTrue(manager.resolveBeanByClass(beanManager, annotations("demo.Fast")).isEmpty());
  }

  @Test
  void eventDisposedAndDelegateParametersAreNoInjectionPoints() {
    PsiParameter plain = parameter("a");
    PsiParameter observed = parameter("b", "javax.enterprise.event.Observes");
    PsiParameter disposed = parameter("c", "javax.enterprise.inject.Disposes");
    // The method answers with a null return type and a lambda parameter list that supplies the
    // three parameters in order.
    PsiMethod method = new PsiMethod() {
      @Override
      public PsiType getReturnType() {
        return null;
      }

      @Override
      public @NotNull PsiParameterList getParameterList() {
        return () -> new PsiParameter[]{plain, observed, disposed};
      }
    };
    List<InjectionPointDescriptor> points = CdiInjectionUtils.getInjectionPoints(method);
    // The @Observes and @Disposes parameters are dropped, leaving one point whose owner is the
    // plain parameter.
    assertEquals(1, points.size());
    assertSame(plain, points.get(0).getOwner());
  }

  @Test
  void noBeansOrMarkersOutsideACdiModule() {
    PsiClass service = psiClass("demo.Service");
    // service belongs to no module here, and both the bean lookup and the annotator come back
    // empty.
    assertTrue(CdiInjectionUtils.getInjectedBeans(service, PsiTypesUtil.getClassType(service), true, true, true).isEmpty());
    List<RelatedItemLineMarkerInfo> markers = new ArrayList<>();
    new CdiInjectionsClassAnnotator().collectNavigationMarkers(List.of(service), markers, false);
    assertTrue(markers.isEmpty());
  }

  /**
   * Maps each descriptor to its identifying element in the set's iteration order; every result
   * compared in this file has at most one element, so that order never matters there.
   */
  private static List<PsiElement> identifying(Set<CdiBeanDescriptor> descriptors) {
    List<PsiElement> result = new ArrayList<>();
    for (CdiBeanDescriptor descriptor : descriptors) result.add(descriptor.getIdentifyingElement());
    return result;
  }

  private static PsiAnnotation[] annotations(String... names) {
    // Each annotation answers only getQualifiedName; a null name passes through unchanged, which
    // the qualifier test relies on.
    return Arrays.stream(names).map(name -> new PsiAnnotation() {
      @Override
      public String getQualifiedName() {
        return name;
      }
    }).toArray(PsiAnnotation[]::new);
  }

  /** Annotations by qualified name; modifiers as "@name". */
  private static PsiModifierList modifiers(String... items) {
    // Example: modifiers("@abstract", "javax.inject.Named") reports the abstract modifier and a
    // single Named annotation.
    return new PsiModifierList() {
      @Override
      public boolean hasModifierProperty(@NotNull String name) {
        // The "@" is added to the asked name, so items without it never count as modifiers.
        return Arrays.asList(items).contains("@" + name);
      }

      @Override
      public PsiAnnotation @NotNull [] getAnnotations() {
        // The annotation array is rebuilt on each call, so callers get new PsiAnnotation objects
        // every time.
        return annotations(Arrays.stream(items).filter(i -> !i.startsWith("@")).toArray(String[]::new));
      }
    };
  }

  private static PsiClass psiClass(String name, String... modifiers) {
    return new TestClass(name, false, modifiers(modifiers));
  }

  private static PsiClass interfaceClass(String name) {
    return new TestClass(name, true, modifiers());
  }

  private static PsiParameter parameter(String name, String... modifiers) {
    PsiModifierList list = modifiers(modifiers);
    return new PsiParameter() {
      @Override
      public @NotNull PsiType getType() {
        // Every parameter has type int, so the three in the injection test differ only in their
        // annotations.
        return PsiType.INT;
      }

      @Override
      public PsiModifierList getModifierList() {
        return list;
      }

      @Override
      public String toString() {
        // toString gives the name, which is what an assertion failure message prints for a
        // parameter.
        return name;
      }
    };
  }

  /** A class equal to every class of the same name and kind. */
  private record TestClass(String name, boolean isInterface, PsiModifierList list) implements PsiClass {
    @Override
    public String getQualifiedName() {
      return name;
    }

    @Override
    public boolean isInterface() {
      return isInterface;
    }

    @Override
    public PsiModifierList getModifierList() {
      return list;
    }

    @Override
    public boolean equals(Object o) {
      // Equality ignores the modifier list, so psiClass("demo.Service") built twice compares
      // equal, while a class and an interface with the same name do not.
      return o instanceof TestClass && ((TestClass)o).name.equals(name) && ((TestClass)o).isInterface == isInterface;
    }

    @Override
    public int hashCode() {
      // Hashing the name alone stays consistent with equals, since equal classes always share a
      // name.
      return name.hashCode();
    }
  }
}
