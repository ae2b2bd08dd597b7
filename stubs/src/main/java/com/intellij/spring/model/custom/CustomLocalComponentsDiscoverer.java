// Stand-in for the host: finds extra beans of a local Spring model.
package com.intellij.spring.model.custom;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.spring.contexts.model.LocalModel;
import com.intellij.spring.model.CommonSpringBean;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public abstract class CustomLocalComponentsDiscoverer {
  public static final ExtensionPointName<CustomLocalComponentsDiscoverer> EP_NAME = ExtensionPointName.create("com.intellij.spring.customLocalComponentsDiscoverer");

  public abstract @NotNull Collection<CommonSpringBean> getCustomComponents(@NotNull LocalModel model);
}
