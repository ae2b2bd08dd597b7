/*
 * Tests WebModuleGradleDataService. It checks its registration at the external project data
 * service extension point, the key and artifact types it reports, and argument checking on import.
 * It also covers the order of artifact names derived from each WAR and a private static path
 * normaliser reached by reflection. Stubs and dynamic proxies stand in for Gradle model objects,
 * so no real Gradle import runs.
 */
package org.jetbrains.plugins.gradle.service.project.data.javaee;

import com.intellij.javaee.web.artifact.WebArtifactUtil;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;
import org.jetbrains.plugins.gradle.model.data.War;
import org.jetbrains.plugins.gradle.model.data.WebConfigurationModelData;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class WebModuleGradleDataServiceTest {
  /**
   * Only the name differs between WARs. The web app dir is fixed, web.xml is null, and resources
   * and classpath are empty.
   */
  private static War war(String name) {
    return new War() {
      @Override public String getName() { return name; }
      @Override public File getWebAppDir() { return new File("src/main/webapp"); }
      @Override public File getWebXml() { return null; }
      @Override public List<org.jetbrains.plugins.gradle.model.data.WebResource> getWebResources() { return List.of(); }
      @Override public Set<File> getClasspath() { return Set.of(); }
    };
  }

  @Test
  void registeredForGradleWebConfigurationData() {
    // Finding the service through the extension point checks the registration as well as the
    // behaviour below.
    WebModuleGradleDataService service = ExtensionPointName.create("com.intellij.externalProjectDataService")
      .findExtensionOrFail(WebModuleGradleDataService.class);
    assertSame(WebConfigurationModelData.KEY, service.getTargetDataKey());
    // true asks for the exploded WAR type and false for the packed WAR type.
    assertSame(WebArtifactUtil.getInstance().getExplodedWarArtifactType(), service.getArtifactType(true));
    assertSame(WebArtifactUtil.getInstance().getWarArtifactType(), service.getArtifactType(false));
  }

  @Test
  void importChecksItsArgumentsAndSkipsAnEmptyImport() {
    WebModuleGradleDataService service = new WebModuleGradleDataService();
    // Every method on this proxy throws, so any read of the models provider during an empty import
    // fails the test.
    IdeModifiableModelsProvider untouchable = (IdeModifiableModelsProvider)Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[]{IdeModifiableModelsProvider.class}, (proxy, method, args) -> {
        throw new AssertionError("the models are not read for an empty import: " + method.getName());
      });
    // An empty list of data nodes with a real (default) project returns without touching the
    // provider.
    service.importData(List.of(), null, ProjectManager.getInstance().getDefaultProject(), untouchable);
    // With a null project the call fails with IllegalArgumentException even though the data list
    // is empty, and the message names the parameter.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> service.importData(List.of(), null, null, untouchable));
    assertTrue(e.getMessage().contains("'project'"), e.getMessage());
  }

  @Test
  void twoArtifactNamesPerWarArchiveFirst() {
    // The override makes names predictable: resolveArtifactName gives the WAR name, with "
    // exploded" added when exploded is true.
    WebModuleGradleDataService service = new WebModuleGradleDataService() {
      @Override
      protected String resolveArtifactName(ModuleData moduleData, String name, boolean exploded) {
        return exploded ? name + " exploded" : name;
      }
    };
    WebConfigurationModelData data = new WebConfigurationModelData() {
      @Override public List<War> getArtifacts() { return List.of(war("shop.war"), war("admin.war")); }
    };
    // Names follow the WAR order, and for each WAR the archive name precedes the exploded one, so
    // two WARs give four names. The ModuleData proxy returns null from every method, since the
    // overridden resolver ignores it.
    assertEquals(List.of("shop.war", "shop.war exploded", "admin.war", "admin.war exploded"),
                 List.copyOf(service.resolveArtifactNames((ModuleData)Proxy.newProxyInstance(
                   getClass().getClassLoader(), new Class<?>[]{ModuleData.class}, (p, m, a) -> null), data)));
  }

  @Test
  void relativePathsInTheWarAreNormalized() throws Exception {
    // The method is private and static, so it is invoked reflectively with a null receiver. The
    // cast to Object passes the String array as the single varargs argument instead of spreading
    // it.
    Method normalize = WebModuleGradleDataService.class.getDeclaredMethod("normalizeRelativePath", String[].class);
    normalize.setAccessible(true);
    // Examples: "/" and "js" join to "/js", a trailing slash is dropped ("classes/" gives
    // "WEB-INF/classes"), and "//" collapses to one slash.
    assertEquals("/js", normalize.invoke(null, (Object)new String[]{"/", "js"}));
    assertEquals("WEB-INF/classes", normalize.invoke(null, (Object)new String[]{"WEB-INF", "classes/"}));
    assertEquals("/css/print", normalize.invoke(null, (Object)new String[]{"/", "css//print/"}));
  }
}
