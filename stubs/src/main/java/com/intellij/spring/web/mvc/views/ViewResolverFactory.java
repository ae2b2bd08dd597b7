// Stand-in for the host: the Spring MVC plug-in's extension that makes view resolvers from a bean.
package com.intellij.spring.web.mvc.views;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiClass;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.model.CommonSpringBean;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public abstract class ViewResolverFactory {
  public static final ExtensionPointName<ViewResolverFactory> EP_NAME = ExtensionPointName.create("com.intellij.spring.mvc.viewResolverFactory");

  protected abstract @Nullable String getBeanClass();

  protected abstract boolean isMine(@Nullable CommonSpringBean bean, PsiClass beanClass);

  protected abstract @NotNull Set<ViewResolver> doCreate(@Nullable CommonSpringBean bean, SpringModel model);
}
