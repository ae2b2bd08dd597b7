/*
 * Supplies implicit library beans for a module, but only when SpringIntegrationUtil reports Spring
 * Integration as used there, which accepts checks. For an accepted module, getImplicitBeans makes
 * one addImplicitLibraryBean call for each DefaultChannels constant, passing that constant's class
 * name and bean name. Beans from this provider appear under the provider name "Spring
 * Integration".
 */
package com.intellij.spring.integration.model;

import com.intellij.openapi.module.Module;
import com.intellij.spring.integration.util.SpringIntegrationUtil;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringImplicitBeansProviderBase;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SpringIntegrationDefaultChannelBeansProvider extends SpringImplicitBeansProviderBase {

  public boolean accepts(@NotNull final Module module) {
    return SpringIntegrationUtil.isSpringIntegrationUsed(module);
  }

  @NotNull
  public String getProviderName() {
    return "Spring Integration";
  }

  protected Collection<CommonSpringBean> getImplicitBeans(@NotNull final Module module) {
    // Sized to the number of DefaultChannels constants, since the loop makes exactly one add call
    // per constant.
    final List<CommonSpringBean> beans = ContainerUtil.newArrayListWithCapacity(DefaultChannels.values().length);
    for (DefaultChannels channel : DefaultChannels.values()) {
      addImplicitLibraryBean(beans, module, channel.classname, channel.name);
    }
    return beans;
  }

}
