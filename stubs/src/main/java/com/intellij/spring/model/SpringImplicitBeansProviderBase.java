// Stand-in for the host: the base of providers of implicit beans.
package com.intellij.spring.model;

import com.intellij.openapi.extensions.ExtensionPointName;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public abstract class SpringImplicitBeansProviderBase {
  public abstract @NotNull String getProviderName();

  protected abstract Collection<CommonSpringBean> getImplicitBeans(@NotNull Module module);

  public boolean accepts(@NotNull Module module) {
    return true;
  }

  /** Adds a bean of the library class when the module's libraries hold that class (never, in the stand-in host). */
  protected void addImplicitLibraryBean(@NotNull Collection<CommonSpringBean> beans, @NotNull Module module,
                                        @NotNull String className, @NotNull String beanName) {
  }

  public static final ExtensionPointName<SpringImplicitBeansProviderBase> EP_NAME = ExtensionPointName.create("com.intellij.spring.implicitBeansProvider");
}
