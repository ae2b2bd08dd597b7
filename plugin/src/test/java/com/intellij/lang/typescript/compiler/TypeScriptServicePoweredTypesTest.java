/*
 * Checks recordServicePoweredTypesUsage against two things: the application-wide shown flag in
 * PropertiesComponent and the tooltip flow of each project's popup service. Every call of
 * newProject gives a new project, but all projects share the flag, so it is cleared before and
 * after every test. The number of tooltip requests is read from the replay cache of the service's
 * shared flow.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import kotlinx.coroutines.flow.SharedFlow;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The one-time tooltip that offers the service-powered type engine: asked for once per installation, and not at all
 * once the user chose the engine by hand in the TypeScript settings.
 */
class TypeScriptServicePoweredTypesTest {
  /**
   * Application-level key that is set once the tooltip chance is used up, whether or not the
   * tooltip was asked for.
   */
  private static final String SHOWN_KEY = "javascript.spte.engine.popup.was.shown";

  private final PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();

  /** A project whose services come from the plug-in descriptor, new for each call. */
  private Project newProject() {
    return new Project() {
      @Override
      public <T> T getService(@NotNull Class<T> serviceClass) {
        // Services are looked up through the descriptor registry for this very project instance.
        return registry.getService(this, serviceClass, "project");
      }
    };
  }

  @BeforeEach
  @AfterEach
  void forgetTheTooltip() {
    // Clearing the shared flag keeps the result independent of the order in which tests run.
    PropertiesComponent.getInstance().unsetValue(SHOWN_KEY);
  }

  private static int tooltipRequests(Project project) {
    // Each tooltip request is kept in the replay cache as one entry, as the count of 1 in the
    // first test shows.
    return ((SharedFlow<?>)project.getService(TypeScriptEngineWidgetPopupService.class).getShowTooltipFlow()).getReplayCache().size();
  }

  @Test
  void theTooltipIsAskedForOncePerInstallation() {
    Project project = newProject();
    TypeScriptServicePoweredTypeEngineExperimentKt.recordServicePoweredTypesUsage(project);
    assertEquals(1, tooltipRequests(project));
    assertTrue(PropertiesComponent.getInstance().getBoolean(SHOWN_KEY));

    Project another = newProject();
    TypeScriptServicePoweredTypeEngineExperimentKt.recordServicePoweredTypesUsage(another);
    // The flag set for the first project stops the second from asking.
    assertEquals(0, tooltipRequests(another));
  }

  @Test
  void anEngineChosenByHandGetsNoTooltipButUsesUpTheChance() {
    Project project = newProject();
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
    TypeScriptCompilerSettings.CompilerSettings state = new TypeScriptCompilerSettings.CompilerSettings();
    state.useServicePoweredTypesDisabledManually = true;
    // Loading a state with the manual-disable field set makes the override read FALSE.
    settings.loadState(state);
    assertEquals(Boolean.FALSE, settings.getUseServicePoweredTypesManualOverride());

    TypeScriptServicePoweredTypeEngineExperimentKt.recordServicePoweredTypesUsage(project);
    assertEquals(0, tooltipRequests(project));
    // The flag is set even though no tooltip was asked for, which per the first test keeps later
    // projects from asking.
    assertTrue(PropertiesComponent.getInstance().getBoolean(SHOWN_KEY));
  }
}
