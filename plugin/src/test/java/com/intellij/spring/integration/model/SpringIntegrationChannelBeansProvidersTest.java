/*
 * Covers the two implicit channel providers. The default provider, looked up by class, must name
 * itself and expose exactly nullChannel and errorChannel. The input channel discoverer must find
 * no components in a local model that is not XML.
 */
package com.intellij.spring.integration.model;

import com.intellij.spring.model.SpringImplicitBeansProviderBase;
import com.intellij.spring.model.custom.CustomLocalComponentsDiscoverer;
import com.intellij.spring.contexts.model.LocalModel;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SpringIntegrationChannelBeansProvidersTest {
  @Test
  void defaultChannelsAreNullAndErrorChannel() {
    SpringImplicitBeansProviderBase provider =
      SpringImplicitBeansProviderBase.EP_NAME.findExtensionOrFail(SpringIntegrationDefaultChannelBeansProvider.class);
    assertEquals("Spring Integration", provider.getProviderName());
    // Set.of equality ignores order but needs the same members, so adding or dropping a default
    // channel fails this check.
    assertEquals(Set.of("nullChannel", "errorChannel"), DefaultChannels.channels);
    assertEquals("org.springframework.integration.channel.NullChannel", DefaultChannels.NULL_CHANNEL.classname);
  }

  @Test
  void inputChannelsComeOnlyFromXmlModels() {
    CustomLocalComponentsDiscoverer discoverer =
      CustomLocalComponentsDiscoverer.EP_NAME.findExtensionOrFail(SpringIntegrationInputChannelBeansProvider.class);
    // Config and module are both null, so this model holds no XML, and the discoverer is expected
    // to return an empty collection for it.
    LocalModel<Object> annotationModel = new LocalModel<>() {
      @Override
      public Object getConfig() {
        return null;
      }

      @Override
      public com.intellij.openapi.module.Module getModule() {
        return null;
      }
    };
    assertTrue(discoverer.getCustomComponents(annotationModel).isEmpty());
  }
}
