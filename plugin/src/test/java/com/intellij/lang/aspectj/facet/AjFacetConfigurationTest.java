/*
 * Checks how AspectJ facet settings flow between the facet, its configuration and the editor tab.
 * The facet and the configuration share one AjModuleSettings instance, and loadState copies loaded
 * values into it instead of replacing it. After reset the tab's panel shows those settings. It
 * holds edits on its own while isModified reports them, and copies them into the settings only on
 * apply.
 */
package com.intellij.lang.aspectj.facet;

import com.intellij.facet.FacetType;
import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.lang.aspectj.build.config.AjPathEntries;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The facet's settings object is shared with its editor tab; the tab writes it only on apply. */
class AjFacetConfigurationTest {
  /**
   * Answers every service lookup with null and reports the default project as its project.
   */
  private static final Module MODULE = new Module() {
    @Override
    public <T> T getService(Class<T> serviceClass) {
      return null;
    }

    @Override
    public com.intellij.openapi.project.Project getProject() {
      return ProjectManager.getInstance().getDefaultProject();
    }
  };

  @Test
  void loadStateCopiesIntoTheSettingsTheFacetAndTabShare() {
    // the facet type the descriptor registers makes the configuration and the facet
    @SuppressWarnings("unchecked")
    FacetType<AjFacet, AjFacetConfiguration> type = (FacetType<AjFacet, AjFacetConfiguration>)FacetType.EP_NAME.getExtensionList().stream()
      .filter(t -> t.getId() == AjFacet.ID).findFirst().orElseThrow();
    AjFacetConfiguration configuration = type.createDefaultConfiguration();
    AjFacet facet = type.createFacet(MODULE, "AspectJ", configuration, null);
    AjModuleSettings shared = AjFacetConfiguration.getSettings(facet);

    AjModuleSettings loaded = new AjModuleSettings();
    loaded.weaveOnly = true;
    loaded.overrideAspectPath = true;
    configuration.loadState(loaded);

    // Identity matters here: if loadState swapped in the loaded object, the facet's shared
    // reference would no longer see the state.
    assertSame(shared, configuration.getState());
    assertTrue(shared.weaveOnly);
    assertTrue(shared.overrideAspectPath);
  }

  @Test
  void editorTabShowsTheSettingsAndWritesThemOnlyOnApply() throws Exception {
    AjFacetConfiguration configuration = new AjFacetConfiguration();
    AjModuleSettings settings = configuration.getState();
    AjPathEntries.Entry library = new AjPathEntries.ProjectLibraryEntry();
    library.setName("aspects");
    settings.overrideAspectPath = true;
    settings.aspectPath = List.of(library);

    FacetEditorContext context = () -> MODULE;
    FacetEditorTab[] tabs = configuration.createEditorTabs(context, null);
    assertEquals(1, tabs.length);
    AjFacetEditorTab tab = (AjFacetEditorTab)tabs[0];
    tab.createComponent();
    tab.reset();
    assertFalse(tab.isModified());

    // The panel is read through the private myFacetPanel field, so renaming that field breaks this
    // test.
    AjFacetPanel panel = panelOf(tab);
    assertTrue(panel.isOverrideAspectPath());
    assertEquals(List.of(library), panel.getAspectPathEntries());

    panel.setWeaveOnly(true);
    // Passing null for the entries ends up, after apply, as an empty aspect path in the settings.
    panel.setAspectPathEntries(null);
    assertTrue(tab.isModified());
    // Until apply, edits live only in the panel and the settings keep their old values.
    assertFalse(settings.weaveOnly);

    tab.apply();
    assertTrue(settings.weaveOnly);
    assertEquals(List.of(), settings.aspectPath);
    assertFalse(tab.isModified());
  }

  private static AjFacetPanel panelOf(AjFacetEditorTab tab) throws ReflectiveOperationException {
    java.lang.reflect.Field field = AjFacetEditorTab.class.getDeclaredField("myFacetPanel");
    field.setAccessible(true);
    return (AjFacetPanel)field.get(tab);
  }
}
