/*
 * Editor tab for the AspectJ facet that moves values between an AjFacetPanel and the shared
 * AjModuleSettings. reset copies the settings into the panel, isModified compares the two, and
 * apply writes the panel's values back. The panel exists only between createComponent and
 * disposeUIResources, so these methods must be called in that window.
 */
package com.intellij.lang.aspectj.facet;

import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.util.Comparing;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class AjFacetEditorTab extends FacetEditorTab {
  private final AjModuleSettings mySettings;
  private final FacetEditorContext myEditorContext;
  /**
   * Null before createComponent and after disposeUIResources.
   */
  private AjFacetPanel myFacetPanel;

  public AjFacetEditorTab(@NotNull AjModuleSettings settings, @NotNull FacetEditorContext editorContext) {
    mySettings = settings;
    myEditorContext = editorContext;
  }

  @Nls
  public String getDisplayName() {
    return null;
  }

  public JComponent createComponent() {
    myFacetPanel = new AjFacetPanel(myEditorContext.getModule());
    return myFacetPanel.getComponent();
  }

  /**
   * True as soon as any of the three values differs. Comparing.equal tolerates null on either
   * side.
   */
  public boolean isModified() {
    return
      !Comparing.equal(mySettings.weaveOnly, myFacetPanel.isWeaveOnly()) ||
      !Comparing.equal(mySettings.overrideAspectPath, myFacetPanel.isOverrideAspectPath()) ||
      !Comparing.equal(myFacetPanel.getAspectPathEntries(), mySettings.aspectPath);
  }

  public String getHelpTopic() {
    return "AspectJ_Facet";
  }

  public void apply() throws ConfigurationException {
    mySettings.weaveOnly = myFacetPanel.isWeaveOnly();
    mySettings.overrideAspectPath = myFacetPanel.isOverrideAspectPath();
    // The list returned by the panel is stored directly in the settings.
    mySettings.aspectPath = myFacetPanel.getAspectPathEntries();
  }

  public void reset() {
    myFacetPanel.setWeaveOnly(mySettings.weaveOnly);
    myFacetPanel.setOverrideAspectPath(mySettings.overrideAspectPath);
    myFacetPanel.setAspectPathEntries(mySettings.aspectPath);
  }

  public void disposeUIResources() {
    // Until createComponent runs again, isModified, apply and reset would throw
    // NullPointerException.
    myFacetPanel = null;
  }
}
