package com.intellij.spring.references;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.PsiType;
import com.intellij.psi.UastReferenceProvider;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UAnnotation;
import org.jetbrains.uast.UClass;
import org.jetbrains.uast.UElement;
import org.jetbrains.uast.ULiteralExpression;
import org.jetbrains.uast.UNamedExpression;
import org.jetbrains.uast.UVariable;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SpringUastReferenceProvidersTest {
  private static final PsiClass FOO_CLASS = new PsiClass() { };

  private static ULiteralExpression literal(String value, String hostText, UElement parent) {
    PsiLanguageInjectionHost host = new PsiLanguageInjectionHost() {
      @Override
      public String getText() {
        return hostText;
      }
    };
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
    return () -> type;
  }

  private static PsiClassType classType() {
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
    assertEquals(new TextRange(2, 5), ref.getRangeInElement());
    assertEquals("foo", ref.getValue());
    assertTrue(ref.isFactoryBeanRef());
    assertSame(type, ref.getRequiredType());
    assertSame(FOO_CLASS, ref.getRequiredClass());
  }

  @Test
  void beanNameRules() {
    SpringUastBeanNameReferenceProvider provider = new SpringUastBeanNameReferenceProvider();
    // A plain name outside any variable: no expected type, not the factory bean.
    SpringBeanNameReferenceRequired ref =
      (SpringBeanNameReferenceRequired)provider.getReferencesByElement(literal("foo", "\"foo\"", null), new ProcessingContext())[0];
    assertEquals(new TextRange(1, 4), ref.getRangeInElement());
    assertFalse(ref.isFactoryBeanRef());
    assertNull(ref.getRequiredType());
    assertNull(ref.getRequiredClass());
    // A variable of a non-class type gives no expected type either.
    ref = (SpringBeanNameReferenceRequired)provider.getReferencesByElement(literal("foo", "\"foo\"", variable(new PsiType() { })), new ProcessingContext())[0];
    assertNull(ref.getRequiredType());
    // Blank and non-string literals give nothing.
    assertEquals(0, provider.getReferencesByElement(literal("  ", "\"  \"", null), new ProcessingContext()).length);
    assertEquals(0, provider.getReferencesByElement(literal(null, "42", null), new ProcessingContext()).length);
  }

  @Test
  void beanAndScopeReferencesCoverTheValueInsideTheQuotes() {
    PsiReference[] bean = new SpringUastBeanReferenceProvider().getReferencesByElement(literal("foo", "\"foo\"", null), new ProcessingContext());
    assertEquals(new TextRange(1, 4), bean[0].getRangeInElement());
    assertFalse(((SpringBeanReference)bean[0]).isFactoryBeanRef());
    PsiReference[] scope = new SpringUastBeanScopeReferenceProvider().getReferencesByElement(literal("prototype", "\"prototype\"", null), new ProcessingContext());
    assertEquals(1, scope.length);
    assertEquals("prototype", ((SpringBeanScopeReference)scope[0]).getValue());
  }

  @Test
  void qualifierIsSkippedForLiteralsDirectlyInAClass() {
    SpringUastQualifierNameReferenceProvider provider = new SpringUastQualifierNameReferenceProvider();
    UClass aClass = new UClass() { };
    assertEquals(0, provider.getReferencesByElement(literal("q", "\"q\"", aClass), new ProcessingContext()).length);
    PsiReference[] refs = provider.getReferencesByElement(literal("q", "\"q\"", variable(classType())), new ProcessingContext());
    assertEquals(1, refs.length);
    assertEquals("q", ((SpringUastQualifierReference)refs[0]).getValue());
    // A literal without an injection host gets nothing.
    ULiteralExpression noHost = () -> "q";
    assertEquals(0, provider.getReferencesByElement(noHost, new ProcessingContext()).length);
  }
  @Test
  void theRegisteredContributorJoinsEachProviderToItsAnnotationParameter() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    PsiReferenceContributor contributor = (PsiReferenceContributor)registry.getExtensions("com.intellij.psi.referenceContributor").stream()
      .filter(r -> SpringUastReferenceContributor.class.getName().equals(r.getClassName()))
      .map(registry::getInstance).findFirst().orElseThrow();
    Map<ElementPattern<?>, UastReferenceProvider> providers = new LinkedHashMap<>();
    contributor.registerReferenceProviders(new PsiReferenceRegistrar() {
      @Override
      public void registerUastReferenceProvider(@NotNull ElementPattern<? extends UElement> pattern, @NotNull UastReferenceProvider provider,
                                                double priority) {
        providers.put(pattern, provider);
      }
    });

    assertEquals(SpringUastQualifierReference.class, referenceIn("org.springframework.beans.factory.annotation.Qualifier", null, providers));
    assertEquals(SpringBeanNameReferenceRequired.class, referenceIn("javax.annotation.Resource", "name", providers));
    assertEquals(SpringBeanReference.class, referenceIn("org.springframework.context.annotation.DependsOn", "value", providers));
    assertEquals(SpringBeanScopeReference.class, referenceIn("org.springframework.context.annotation.Scope", null, providers));
    assertNull(referenceIn("javax.annotation.Resource", "lookup", providers));
    assertNull(referenceIn("org.example.Other", null, providers));
  }

  /** The class of the reference that the provider matching a literal argument of the annotation gives, or null where none matches. */
  private static Class<?> referenceIn(String annotation, String parameter, Map<ElementPattern<?>, UastReferenceProvider> providers) {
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
    ULiteralExpression literal = literal("foo", "\"foo\"", argument);
    for (Map.Entry<ElementPattern<?>, UastReferenceProvider> entry : providers.entrySet()) {
      if (entry.getKey().accepts(literal)) return entry.getValue().getReferencesByElement(literal, new ProcessingContext())[0].getClass();
    }
    return null;
  }
}
