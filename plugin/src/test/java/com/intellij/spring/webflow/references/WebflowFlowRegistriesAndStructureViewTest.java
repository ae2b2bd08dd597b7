/*
 * Loads registered extensions by class name from the plugin descriptor registry and checks three
 * things. The reference contributor must register exactly three patterns, all at priority 100,
 * with the two flow-location patterns sharing one provider and the base path getting another. The
 * structure view provider must give no builder for a JSP or a plain XML file. The four Web Flow
 * config lookups must return empty results for a module whose services are all null.
 */
package com.intellij.spring.webflow.references;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.ide.structureView.xml.XmlStructureViewBuilderProvider;
import com.intellij.openapi.module.Module;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.jsp.JspFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.webflow.structure.WebflowStructureViewBuilderProvider;
import com.intellij.spring.webflow.util.WebflowConfigUtil;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WebflowFlowRegistriesAndStructureViewTest {
  /**
   * Finds the first extension at the given point whose class name equals the given class's name
   * and asks the registry for its instance; orElseThrow makes the test fail with
   * NoSuchElementException when nothing matches.
   */
  private static Object registered(String point, Class<?> aClass) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return registry.getInstance(registry.getExtensions(point).stream()
                                  .filter(r -> aClass.getName().equals(r.getClassName())).findFirst().orElseThrow());
  }

  @Test
  void flowPathsOfTheRegistryBuilderGetOneSharedProviderAndTheBasePathItsOwn() {
    PsiReferenceContributor contributor =
      (PsiReferenceContributor)registered("com.intellij.psi.referenceContributor", CodeSetupPsiReferenceContributor.class);
    List<ElementPattern<?>> patterns = new ArrayList<>();
    List<PsiReferenceProvider> providers = new ArrayList<>();
    // The registrar appends to both lists in call order, so index 0, 1 and 2 refer to the same
    // registration in each list.
    contributor.registerReferenceProviders(new PsiReferenceRegistrar() {
      @Override
      public <T extends PsiElement> void registerReferenceProvider(@NotNull ElementPattern<T> pattern, @NotNull PsiReferenceProvider provider,
                                                                   double priority) {
        assertEquals(100.0, priority);
        patterns.add(pattern);
        providers.add(provider);
      }
    });
    assertEquals(List.of(CodeSetupPsiReferenceContributor.ADD_FLOW_LOCATION, CodeSetupPsiReferenceContributor.ADD_FLOW_LOCATION_PATTERN,
                         CodeSetupPsiReferenceContributor.BASE_PATH), patterns);
    assertSame(providers.get(0), providers.get(1));
    assertNotSame(providers.get(0), providers.get(2));
    // The literal is written as a lambda, so its one abstract method answers the flow path; even
    // so, the location pattern must reject it.
    PsiLiteral literal = () -> "/WEB-INF/flows/main.xml";
    assertFalse(CodeSetupPsiReferenceContributor.ADD_FLOW_LOCATION.accepts(literal), "no Spring facet in the project");
  }

  @Test
  void noStructureViewForJspOrNonFlowXml() {
    XmlStructureViewBuilderProvider provider =
      (XmlStructureViewBuilderProvider)registered("com.intellij.xmlStructureViewBuilderProvider", WebflowStructureViewBuilderProvider.class);
    assertNull(provider.createStructureViewBuilder(new JspFile() {
    }));
    assertNull(provider.createStructureViewBuilder(new XmlFile() {
    }));
  }

  @Test
  void noRegistriesWithoutTheWebFlowLibrary() {
    Module module = new Module() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        // Every service lookup returns null, and each of the four lookups below must treat that as
        // having no registries or properties.
        return null;
      }
    };
    assertTrue(WebflowConfigUtil.getFlowRegistries(module).isEmpty());
    assertTrue(WebflowConfigUtil.getFlowRegistries10(module).isEmpty());
    assertTrue(WebflowConfigUtil.getAdditionalConfigProperties(module).isEmpty());
    assertTrue(WebflowConfigUtil.getCodeFlowRegistries(module).isEmpty());
  }
}
