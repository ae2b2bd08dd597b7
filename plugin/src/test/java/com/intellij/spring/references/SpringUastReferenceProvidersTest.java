/*
 * Tests the UAST reference providers for Spring bean names, bean references, scopes and
 * qualifiers. Each is called directly and also as the registered contributor joins it to an
 * annotation pattern. The literal helpers build a UAST string literal whose source is an injection
 * host with given quoted text, with the parent and the host's file chosen per test.
 * registeredProviders records each pattern and provider that the contributor registers.
 * referenceIn feeds an annotation argument literal to the first pattern that accepts it.
 */
package com.intellij.spring.references;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.PsiType;
import com.intellij.psi.UastReferenceProvider;
import com.intellij.spring.SpringManager;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UAnnotation;
import org.jetbrains.uast.UClass;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.ULiteralExpression;
import org.jetbrains.uast.UNamedExpression;
import org.jetbrains.uast.UVariable;
import org.junit.jupiter.api.Test;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SpringUastReferenceProvidersTest {
  /**
   * One class instance is shared by every class type built here, so tests can check the required
   * class by identity.
   */
  private static final PsiClass FOO_CLASS = new PsiClass() { };

  /**
   * Same as the four-argument form with no file, so the host's parent is null.
   */
  private static ULiteralExpression literal(String value, String hostText, UElement parent) {
    return literal(value, hostText, parent, null);
  }

  private static ULiteralExpression literal(String value, String hostText, UElement parent, PsiFile file) {
    // The host text is the literal as written, quotes included, while getValue gives the bare
    // value, so asserted ranges are offsets in the quoted text.
    PsiLanguageInjectionHost host = new PsiLanguageInjectionHost() {
      @Override
      public String getText() {
        return hostText;
      }

      @Override
      public PsiElement getParent() {
        return file;
      }
    };
    // The UAST parent sets the context: a variable supplies an expected type, a class suppresses
    // qualifier references, and an annotation argument lets a registered pattern match.
    return new ULiteralExpression() {
      @Override
      public Object getValue() {
        return value;
      }

      @Override
      public PsiElement getSourcePsi() {
        return host;
      }

      @Override
      public UElement getUastParent() {
        return parent;
      }
    };
  }

  private static UVariable variable(PsiType type) {
    // The lambda fills UVariable's single abstract method, answering with the given type.
    return () -> type;
  }

  private static PsiClassType classType() {
    // Only resolve is overridden, so every type made here resolves to FOO_CLASS.
    return new PsiClassType() {
      @Override
      public PsiClass resolve() {
        return FOO_CLASS;
      }
    };
  }

  @Test
  void beanNameWithAmpersandRefersToTheFactoryBeanAndTakesTheVariableType() {
    PsiClassType type = classType();
    PsiReference[] refs = new SpringUastBeanNameReferenceProvider()
      .getReferencesByElement(literal("&foo", "\"&foo\"", variable(type)), new ProcessingContext());
    assertEquals(1, refs.length);
    SpringBeanNameReferenceRequired ref = (SpringBeanNameReferenceRequired)refs[0];
    // In "&foo" the quote is at 0 and the ampersand at 1, so the range 2 to 5 covers foo alone,
    // and the ampersand becomes the factory bean flag rather than part of the value.
    assertEquals(new TextRange(2, 5), ref.getRangeInElement());
    assertEquals("foo", ref.getValue());
    assertTrue(ref.isFactoryBeanRef());
    // The required type is the variable's own type object, and the required class is what that
    // type resolves to.
    assertSame(type, ref.getRequiredType());
    assertSame(FOO_CLASS, ref.getRequiredClass());
  }

  @Test
  void beanNameRules() {
    SpringUastBeanNameReferenceProvider provider = new SpringUastBeanNameReferenceProvider();
    // A plain name outside any variable: no expected type, not the factory bean.
    SpringBeanNameReferenceRequired ref =
      (SpringBeanNameReferenceRequired)provider.getReferencesByElement(literal("foo", "\"foo\"", null), new ProcessingContext())[0];
    // With no ampersand the range starts right after the opening quote: 1 to 4 in "foo".
    assertEquals(new TextRange(1, 4), ref.getRangeInElement());
    assertFalse(ref.isFactoryBeanRef());
    assertNull(ref.getRequiredType());
    assertNull(ref.getRequiredClass());
    // A variable of a non-class type gives no expected type either.
    ref = (SpringBeanNameReferenceRequired)provider.getReferencesByElement(literal("foo", "\"foo\"", variable(new PsiType() { })), new ProcessingContext())[0];
    assertNull(ref.getRequiredType());
    // Blank and non-string literals give nothing.
    assertEquals(0, provider.getReferencesByElement(literal("  ", "\"  \"", null), new ProcessingContext()).length);
    // A null value is how a non-string literal such as 42 appears here.
    assertEquals(0, provider.getReferencesByElement(literal(null, "42", null), new ProcessingContext()).length);
  }

  @Test
  void beanAndScopeReferencesCoverTheValueInsideTheQuotes() {
    PsiReference[] bean = new SpringUastBeanReferenceProvider().getReferencesByElement(literal("foo", "\"foo\"", null), new ProcessingContext());
    assertEquals(new TextRange(1, 4), bean[0].getRangeInElement());
    assertFalse(((SpringBeanReference)bean[0]).isFactoryBeanRef());
    PsiReference[] scope = new SpringUastBeanScopeReferenceProvider().getReferencesByElement(literal("prototype", "\"prototype\"", null), new ProcessingContext());
    assertEquals(1, scope.length);
    // prototype is accepted as a value here; whether it names a known scope is checked only
    // through resolve further down.
    assertEquals("prototype", ((SpringBeanScopeReference)scope[0]).getValue());
  }

  @Test
  void qualifierIsSkippedForLiteralsDirectlyInAClass() {
    SpringUastQualifierNameReferenceProvider provider = new SpringUastQualifierNameReferenceProvider();
    UClass aClass = new UClass() { };
    // A class as direct parent gives no qualifier reference, while a variable parent gives exactly
    // one.
    assertEquals(0, provider.getReferencesByElement(literal("q", "\"q\"", aClass), new ProcessingContext()).length);
    PsiReference[] refs = provider.getReferencesByElement(literal("q", "\"q\"", variable(classType())), new ProcessingContext());
    assertEquals(1, refs.length);
    assertEquals("q", ((SpringUastQualifierReference)refs[0]).getValue());
    // A literal without an injection host gets nothing.
    ULiteralExpression noHost = () -> "q";
    assertEquals(0, provider.getReferencesByElement(noHost, new ProcessingContext()).length);
  }
  /** The providers that the registered contributor joins to their patterns. */
  private static Map<ElementPattern<?>, UastReferenceProvider> registeredProviders() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // The contributor is created through the plugin registry from its declared class name, so this
    // also proves it is declared under the referenceContributor extension; orElseThrow fails the
    // test otherwise.
    PsiReferenceContributor contributor = (PsiReferenceContributor)registry.getExtensions("com.intellij.psi.referenceContributor").stream()
      .filter(r -> SpringUastReferenceContributor.class.getName().equals(r.getClassName()))
      .map(registry::getInstance).findFirst().orElseThrow();
    // A LinkedHashMap keeps registration order, and referenceIn tries patterns in that order, so
    // the first accepting pattern wins.
    Map<ElementPattern<?>, UastReferenceProvider> providers = new LinkedHashMap<>();
    contributor.registerReferenceProviders(new PsiReferenceRegistrar() {
      @Override
      public void registerUastReferenceProvider(@NotNull ElementPattern<? extends UElement> pattern, @NotNull UastReferenceProvider provider,
                                                double priority) {
        // The priority is dropped; only the pattern and its provider are kept.
        providers.put(pattern, provider);
      }
    });
    return providers;
  }

  @Test
  void theRegisteredContributorJoinsEachProviderToItsAnnotationParameter() {
    Map<ElementPattern<?>, UastReferenceProvider> providers = registeredProviders();
    // Qualifier and Scope match with a null parameter name, while Resource needs name and
    // DependsOn needs value.
    assertEquals(SpringUastQualifierReference.class, referenceIn("org.springframework.beans.factory.annotation.Qualifier", null, providers));
    assertEquals(SpringBeanNameReferenceRequired.class, referenceIn("javax.annotation.Resource", "name", providers));
    assertEquals(SpringBeanReference.class, referenceIn("org.springframework.context.annotation.DependsOn", "value", providers));
    assertEquals(SpringBeanScopeReference.class, referenceIn("org.springframework.context.annotation.Scope", null, providers));
    // Resource's lookup parameter and an unrelated annotation match no pattern, so referenceIn
    // returns null for them.
    assertNull(referenceIn("javax.annotation.Resource", "lookup", providers));
    assertNull(referenceIn("org.example.Other", null, providers));
  }

  @Test
  void qualifierResolvesToTheBeanOfTheFileModelAndScopeToAKnownScopeName() {
    PsiElement beanTag = new PsiElement() { };
    SpringBeanPointer<CommonSpringBean> bean = new SpringBeanPointer<>() {
      @Override public @NotNull CommonSpringBean getSpringBean() { return new CommonSpringBean() {
        @Override public String getBeanName() { return "dataSource"; }
      }; }
      @Override public PsiElement getPsiElement() { return beanTag; }
    };
    // getService goes through the plugin registry for project-level services, so the SpringManager
    // registered next is the one the references reach.
    Project project = new Project() {
      @Override public <T> T getService(@NotNull Class<T> c) { return PluginDescriptorRegistry.getInstance().getService(this, c, "project"); }
    };
    // the file's Spring model, as the host's Spring manager gives it
    PluginDescriptorRegistry.getInstance().registerServiceInstance(project, SpringManager.class, new SpringManager() {
      // Whatever file is asked for, the model lists one DOM bean named dataSource whose element is
      // beanTag.
      @Override public SpringModel getSpringModelByFile(@NotNull PsiFile file) { return new SpringModel() {
        @Override public @NotNull Collection<SpringBeanPointer> getAllDomBeans() { return List.of(bean); }
      }; }
    });
    // The file only has to lead to the project, which leads on to the Spring manager.
    PsiFile file = new PsiFile() {
      @Override public @NotNull Project getProject() { return project; }
    };
    Map<ElementPattern<?>, UastReferenceProvider> providers = registeredProviders();
    String qualifier = "org.springframework.beans.factory.annotation.Qualifier";
    PsiReference known = referenceIn(qualifier, null, providers, "dataSource", file);
    // dataSource resolves to beanTag by going from the file to its project, the manager and the
    // model's bean list, and the same bean name is the only variant.
    assertSame(beanTag, known.resolve());
    assertArrayEquals(new Object[]{"dataSource"}, known.getVariants());
    // A name missing from the model resolves to null.
    assertNull(referenceIn(qualifier, null, providers, "other", file).resolve());
    assertNull(referenceIn(qualifier, null, providers, "dataSource", null).resolve(), "outside a file there is no model");

    String scope = "org.springframework.context.annotation.Scope";
    PsiReference prototype = referenceIn(scope, null, providers, "prototype", file);
    // A known scope name resolves to the reference's own element, and the misspelled protoype
    // below resolves to null.
    assertSame(prototype.getElement(), prototype.resolve());
    // containsAll lets the variants hold more scope names than these four.
    assertTrue(List.of(prototype.getVariants()).containsAll(List.of("singleton", "prototype", "request", "session")));
    assertNull(referenceIn(scope, null, providers, "protoype", file).resolve());
  }

  /** The reference that the provider matching a literal argument of the annotation gives, or null where none matches. */
  private static PsiReference referenceIn(String annotation, String parameter, Map<ElementPattern<?>, UastReferenceProvider> providers,
                                         String value, PsiFile file) {
    // The lambda fills the annotation's single abstract method, answering with the annotation
    // name.
    UAnnotation uAnnotation = () -> annotation;
    UNamedExpression argument = new UNamedExpression() {
      @Override
      public String getName() {
        return parameter;
      }

      @Override
      public UElement getUastParent() {
        return uAnnotation;
      }
    };
    // Quotes are put around the value so the host text reads as a written string argument.
    ULiteralExpression literal = literal(value, "\"" + value + "\"", argument, file);
    for (Map.Entry<ElementPattern<?>, UastReferenceProvider> entry : providers.entrySet()) {
      // Only the first reference of the first accepting provider is returned.
      if (entry.getKey().accepts(literal)) return entry.getValue().getReferencesByElement(literal, new ProcessingContext())[0];
    }
    return null;
  }

  /** The class of the reference that the provider matching a literal argument of the annotation gives, or null where none matches. */
  private static Class<?> referenceIn(String annotation, String parameter, Map<ElementPattern<?>, UastReferenceProvider> providers) {
    // The value foo with no file is enough to tell which provider matched, since only the
    // reference's class is returned.
    PsiReference reference = referenceIn(annotation, parameter, providers, "foo", null);
    return reference == null ? null : reference.getClass();
  }
}
