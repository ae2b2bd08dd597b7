// Stand-in for the host: the Spring MVC plug-in's factory of view resolvers.
package com.intellij.spring.web.mvc.views;

import org.jetbrains.annotations.NotNull;

public class ViewResolverRegistry {
  private static final ViewResolverRegistry ourInstance = new ViewResolverRegistry();

  public static @NotNull ViewResolverRegistry getInstance() {
    return ourInstance;
  }

  public @NotNull ViewResolver createURLBasedViewResolver(@NotNull String id, @NotNull String prefix, @NotNull String suffix) {
    return new ViewResolver(id, prefix, suffix);
  }
}
