/*
 * Checks Spring Cloud bootstrap support in a module whose service lookups all return null. It
 * covers how the bootstrap file set is named from the boot file set and which file sets the
 * config-file-name contributor accepts. It also checks that the model extender adds no file sets
 * and that the inspection returns null for a class outside any module. MODULE, FACET and BOOT_SET
 * are shared by all the tests.
 */
package com.intellij.spring.boot.cloud.model.bootstrap;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.spring.boot.model.SpringBootModelConfigFileNameContributor;
import com.intellij.spring.boot.model.SpringBootModelExtender;
import com.intellij.spring.facet.SpringFacet;
import com.intellij.spring.facet.SpringFileSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UClass;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpringCloudBootstrapTest {
  /**
   * getService returns null for every service class, so any lookup through this module finds
   * nothing.
   */
  private static final Module MODULE = new Module() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return null;
    }
  };
  private static final SpringFacet FACET = new SpringFacet(MODULE);
  private static final SpringFileSet BOOT_SET = new SpringFileSet("app", "App", FACET) {
  };

  @Test
  void bootstrapFileSetIsNamedAfterTheBootFileSet() {
    SpringBootBootstrapFileSet bootstrap = new SpringBootBootstrapFileSet(BOOT_SET, FACET);
    // The id is bootstrap_ followed by the boot set's id app, and the name is the boot set's name
    // App followed by Bootstrap.
    assertEquals("bootstrap_app", bootstrap.getId());
    assertEquals("App Bootstrap", bootstrap.getName());
    assertTrue(bootstrap.isAutodetected());
  }

  @Test
  void configFileNamesApplyOnlyToAutodetectedBootstrapFileSets() {
    SpringBootModelConfigFileNameContributor contributor =
      SpringBootModelConfigFileNameContributor.EP_NAME.findExtensionOrFail(SpringBootBootstrapConfigFileNameContributor.class);
    assertTrue(contributor.accept(new SpringBootBootstrapFileSet(BOOT_SET, FACET)));
    assertFalse(contributor.accept(BOOT_SET));
    // This set carries the bootstrap_ id prefix but is not a bootstrap file set, and it is
    // rejected; the id alone does not decide.
    assertFalse(contributor.accept(new SpringFileSet("bootstrap_app", "configured", FACET) {
    }), "a configured (not autodetected) set with the prefix");
    assertFalse(contributor.accept(MODULE), "a module without Spring Cloud Commons");
  }

  @Test
  void noBootstrapFileSetWithoutSpringCloudCommons() {
    SpringBootModelExtender extender = SpringBootModelExtender.EP_NAME.findExtensionOrFail(SpringBootBootstrapModelExtender.class);
    // The extender returns no extra file sets, and the boot set keeps no dependency file sets.
    assertTrue(extender.getAdditionalFileSets(BOOT_SET).isEmpty());
    assertTrue(BOOT_SET.getDependencyFileSets().isEmpty());
  }

  @Test
  void inspectionSkipsClassesOutsideAModule() {
    UClass aClass = new UClass() {
    };
    InspectionManager manager = new InspectionManager(ProjectManager.getInstance().getDefaultProject());
    // checkClass returns null for a bare UClass stub.
    assertNull(new SpringBootBootstrapConfigurationInspection().checkClass(aClass, manager, true));
  }
}
