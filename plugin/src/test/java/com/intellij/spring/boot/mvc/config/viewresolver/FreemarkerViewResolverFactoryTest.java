/*
 * Checks the Freemarker auto-configuration view resolver factory registered as a
 * ViewResolverFactory extension. isMine rejects a null bean, and also the expected bean and class
 * when the project has no Spring Boot library. createURLBasedViewResolver keeps the prefix and
 * suffix it is given, and its id is SpringBoot: followed by the factory's simple class name.
 */
package com.intellij.spring.boot.mvc.config.viewresolver;

import com.intellij.psi.PsiClass;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.web.mvc.views.ViewResolver;
import com.intellij.spring.web.mvc.views.ViewResolverFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class FreemarkerViewResolverFactoryTest {
  private static final FreemarkerWebAutoConfigurationViewResolverFactory FACTORY =
    ViewResolverFactory.EP_NAME.findExtensionOrFail(FreemarkerWebAutoConfigurationViewResolverFactory.class);

  /**
   * A class stub that answers only its qualified name, the one isMine is checked against.
   */
  private static final PsiClass RESOLVER_CLASS = new PsiClass() {
    @Override
    public String getQualifiedName() {
      return "org.springframework.web.servlet.view.freemarker.FreeMarkerViewResolver";
    }
  };

  @Test
  void matchesOnlyTheAutoConfiguredFreemarkerResolverBean() {
    CommonSpringBean bean = new CommonSpringBean() {
      @Override
      public String getBeanName() {
        return "freeMarkerViewResolver";
      }
    };
    assertFalse(FACTORY.isMine(null, RESOLVER_CLASS), "a null bean never matches");
    // The bean name and the resolver class both match, yet isMine is false here.
    assertFalse(FACTORY.isMine(bean, RESOLVER_CLASS), "no Spring Boot library in the project");
  }

  @Test
  void resolverIsNamedAfterTheFactoryAndKeepsPrefixAndSuffix() {
    // The prefix and suffix are passed through unchanged, as the next asserts show.
    ViewResolver resolver = FACTORY.createURLBasedViewResolver("classpath:/templates/mail/", ".ftl");
    assertEquals("SpringBoot: FreemarkerWebAutoConfigurationViewResolverFactory", resolver.getID());
    assertEquals("classpath:/templates/mail/", resolver.getPrefix());
    assertEquals(".ftl", resolver.getSuffix());
  }
}
