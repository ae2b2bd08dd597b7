/*
 * Checks three things about the Thymeleaf view-resolver factory: it claims no class with an
 * unrelated qualified name, it declares no bean class, and it creates no resolvers for a bean and
 * model outside any module.
 */
package com.intellij.thymeleaf.providers.contexts.spring;

import com.intellij.psi.PsiClass;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.web.mvc.views.ViewResolverFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ThymeleafViewResolverFactoryTest {
  @Test
  void onlyThymeleafResolverBeansInAModuleGiveResolvers() {
    ThymeleafViewResolverFactory factory = ViewResolverFactory.EP_NAME.findExtensionOrFail(ThymeleafViewResolverFactory.class);
    PsiClass other = new PsiClass() {
      @Override
      public String getQualifiedName() {
        return "org.example.OtherViewResolver";
      }
    };
    // The only thing offered here is the class's qualified name, which is unrelated, so the
    // factory refuses it even though the first argument is null.
    assertFalse(factory.isMine(null, other));
    assertNull(factory.getBeanClass());
    // Neither the model nor the bean belongs to a module: no resolvers.
    assertTrue(factory.doCreate(new CommonSpringBean() { }, SpringModel.UNKNOWN).isEmpty());
  }
}
