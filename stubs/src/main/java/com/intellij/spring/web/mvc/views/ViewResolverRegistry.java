// Stand-in for the host: the Spring MVC plug-in's factory of view resolvers.
package com.intellij.spring.web.mvc.views;

import com.intellij.spring.model.CommonSpringBean;

import org.jetbrains.annotations.NotNull;

public class ViewResolverRegistry {
  private static final ViewResolverRegistry ourInstance = new ViewResolverRegistry();

  public static @NotNull ViewResolverRegistry getInstance() {
    return ourInstance;
  }

  public @NotNull ViewResolver createURLBasedViewResolver(@NotNull String id, @NotNull String prefix, @NotNull String suffix) {
    return new ViewResolver(id, prefix, suffix);
  }

  /** A resolver built from the prefix and suffix properties of a template resolver bean (none are read by the stand-in host). */
  public @NotNull ViewResolver createURLBasedViewResolver(@NotNull String id, @NotNull CommonSpringBean bean) {
    return new ViewResolver(id, "", "");
  }
}
