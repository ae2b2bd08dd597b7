/*
 * Holds a module's AspectJ facet settings in one AjModuleSettings object, which is shared with the
 * editor tab and persisted through getState and loadState. readExternal and writeExternal do
 * nothing. Other code reads the settings through the static getSettings lookups.
 */
package com.intellij.lang.aspectj.facet;

import com.intellij.facet.FacetConfiguration;
import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.facet.ui.FacetValidatorsManager;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AjFacetConfiguration implements FacetConfiguration, PersistentStateComponent<AjModuleSettings> {
  /**
   * The editor tab holds a reference to this same object.
   */
  private AjModuleSettings mySettings = new AjModuleSettings();

  public FacetEditorTab[] createEditorTabs(FacetEditorContext editorContext, FacetValidatorsManager validatorsManager) {
    // The tab gets the live settings object, so its apply writes straight into this configuration.
    return new FacetEditorTab[] { new AjFacetEditorTab(mySettings, editorContext) };
  }

  public AjModuleSettings getState() {
    return mySettings;
  }

  public void loadState(final AjModuleSettings state) {
    // Copies into the existing object rather than replacing it, so references already held by
    // editor tabs stay current.
    XmlSerializerUtil.copyBean(state, mySettings);
  }

  public void readExternal(Element element) throws InvalidDataException {
  }

  public void writeExternal(Element element) throws WriteExternalException {
  }
  
  @Nullable
  public static AjModuleSettings getSettings(@NotNull Module module) {
    final AjFacet facet = AjFacet.getInstance(module);
    return facet != null? ((AjFacetConfiguration)facet.getConfiguration()).mySettings : null;
  }

  @NotNull
  public static AjModuleSettings getSettings(@NotNull AjFacet facet) {
    // Unlike the module overload, this never returns null: null settings raise
    // IllegalStateException.
    final AjModuleSettings mySettings = ((AjFacetConfiguration)facet.getConfiguration()).mySettings;
    if (mySettings == null) {
      throw new IllegalStateException();
    }
    return mySettings;
  }

}
