/*
 * Replaces the RModuleUtil and GemManager application services so that the default project appears
 * to have one Ruby module holding one gem with a chosen name and version. Each test then asks
 * SlimLanguageLevelProvider for the Slim language level of a .slim file. Each rubyModuleWithGem
 * call registers new instances over the earlier ones, and after each test the plain services are
 * registered again, so a test that installs no gem sees those plain services. The last test checks
 * that this plug-in's Rails view file types extension offers Slim as its only view language.
 */
package org.jetbrains.plugins.slim.ruby.psi;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.gem.GemInfo;
import org.jetbrains.plugins.ruby.gem.GemManager;
import org.jetbrains.plugins.ruby.rails.RailsViewFileTypesProvider;
import org.jetbrains.plugins.ruby.ruby.RModuleUtil;
import org.jetbrains.plugins.slim.SlimLanguage;
import org.jetbrains.plugins.slim.psi.SlimLanguageLevel;
import org.jetbrains.plugins.slim.rails.SlimRailsViewFileTypesProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Slim in Rails: the view language joined at the Ruby plug-in's point, and the syntax level from the slim gem's version. */
class SlimLanguageLevelProviderTest {
  private final PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  /**
   * A module whose getService gives null for every class.
   */
  private final Module module = new Module() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return null;
    }
  };

  private void rubyModuleWithGem(String name, String version) {
    registry.registerServiceInstance(ApplicationManager.getApplication(), RModuleUtil.class, new RModuleUtil() {
      @Override
      public Module getModuleWithRubySupport(@NotNull Project project) {
        return module;
      }
    });
    registry.registerServiceInstance(ApplicationManager.getApplication(), GemManager.class, new GemManager() {
      @Override
      public @NotNull Collection<GemInfo> getAllGems(Sdk sdk, Module m) {
        // Only the fake module has the gem; any other module gets an empty list.
        if (m != module) return List.of();
        return List.of(new GemInfo() {
          @Override
          public @NotNull String getName() {
            return name;
          }

          @Override
          public @NotNull String getVersion() {
            return version;
          }
        });
      }
    });
  }

  /**
   * Puts back fresh plain services so that the gem of one test does not carry over into the next.
   */
  @AfterEach
  void plainServices() {
    registry.registerServiceInstance(ApplicationManager.getApplication(), RModuleUtil.class, new RModuleUtil());
    registry.registerServiceInstance(ApplicationManager.getApplication(), GemManager.class, new GemManager());
  }

  private SlimLanguageLevel level() {
    // An in-memory file named like a Rails Slim view.
    return SlimLanguageLevelProvider.getSlimLanguageLevel(project, new LightVirtualFile("index.html.slim"));
  }

  @Test
  void slimGemsBeforeTwoGiveTheOldSyntax() {
    // Version 1.3.9 is below 2, so it selects the old syntax.
    rubyModuleWithGem("slim", "1.3.9");
    assertEquals(SlimLanguageLevel.SLIM_1_3, level());
    // A null file gives the same level, so the level here comes from the project's gem and not
    // from the file.
    assertEquals(SlimLanguageLevel.SLIM_1_3, SlimLanguageLevelProvider.getSlimLanguageLevel(project, null));
    rubyModuleWithGem("slim", "2.0");
    // Versions 2.0 and 3.0.6 both give DEFAULT.
    assertEquals(SlimLanguageLevel.DEFAULT, level());
    rubyModuleWithGem("slim", "3.0.6");
    assertEquals(SlimLanguageLevel.DEFAULT, level());
    // A gem named slim-rails with version 1.0 does not select the old syntax.
    rubyModuleWithGem("slim-rails", "1.0");
    assertEquals(SlimLanguageLevel.DEFAULT, level());
  }

  @Test
  void noRubyModuleGivesTheCurrentSyntax() {
    // With the plain services no gem is found, and the level is DEFAULT.
    assertEquals(SlimLanguageLevel.DEFAULT, level());
  }

  @Test
  void slimIsARailsViewLanguage() {
    Set<?> languages = RailsViewFileTypesProvider.EP_NAME.findExtensionOrFail(SlimRailsViewFileTypesProvider.class).getViewLanguages();
    // Set equality means Slim must be the only language offered.
    assertEquals(Set.of(SlimLanguage.INSTANCE), languages);
  }
}
