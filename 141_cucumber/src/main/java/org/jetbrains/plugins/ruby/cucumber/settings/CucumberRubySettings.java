/*
 * Persists the list of gems whose step definitions are imported, as a state component saved to
 * other.xml with roaming disabled. The list starts as a fixed default and is written into the
 * state element only when it differs from that default. On load it is replaced by whatever the
 * inherited loadState helper reads. getInstance fetches the service from ServiceManager, and the
 * settings page reads and assigns myGemsToImportStepDefs directly.
 */
package org.jetbrains.plugins.ruby.cucumber.settings;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.settings.SettingsExternalizer;

@State(name = "RubyCucumber", storages = {
  @Storage( value = "other.xml", roamingType = RoamingType.DISABLED)})
public class CucumberRubySettings extends SettingsExternalizer implements PersistentStateComponent<Element> {
  // Starts as a mutable copy of the defaults. The static constant is initialized before any
  // instance exists, so this forward reference works.
  public List<String> myGemsToImportStepDefs = new ArrayList<String>(GEMS_TO_INDEX_DEFAULT);
  private static final List<String> GEMS_TO_INDEX_DEFAULT = Arrays.asList("aruba", "calabash-android", "calabash-cucumber", "cucumber-api-steps", "factory_girl", "json_spec", "rails3-jquery-autocomplete");

  @NonNls private static final String RUBY_CUCUMBER_SETTINGS_STORAGE_ID = "RUBY_CUCUMBER_SETTINGS_STORAGE_ID";

  public static CucumberRubySettings getInstance() {
    return ServiceManager.getService(CucumberRubySettings.class);
  }

  public Element getState() {
    Element state = new Element("state");

    // List.equals needs the same gems in the same order. For example, the untouched seven-gem
    // default gives an empty state element.
    if (!GEMS_TO_INDEX_DEFAULT.equals(myGemsToImportStepDefs)) {
      getState(state, myGemsToImportStepDefs);
    }

    return state;
  }

  public void loadState(Element state) {
    // Fills a fresh list and swaps it in only after reading ends, instead of clearing the current
    // list in place.
    List<String> gemsToImportStepDefs = new ArrayList<String>();
    loadState(state, gemsToImportStepDefs);
    myGemsToImportStepDefs = gemsToImportStepDefs;
  }


  @NotNull
  public String getID() {
    return RUBY_CUCUMBER_SETTINGS_STORAGE_ID;
  }

  public List<String> getGemsToImportStepDefs() {
    // Returns the field itself rather than a copy, so the caller gets the same list object the
    // settings hold.
    return myGemsToImportStepDefs;
  }
}
