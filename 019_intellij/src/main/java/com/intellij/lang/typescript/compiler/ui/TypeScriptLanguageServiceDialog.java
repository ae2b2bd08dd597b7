/*
 * A modal dialog that edits which TypeScript language-service features are used: completion,
 * annotation, and a list of extra server services. The constructor builds one checkbox per
 * feature, seeds each from the given panel's current state, and lays them out in a vertical form.
 * Callers read the edited choices back through the getters once the dialog closes. Nothing is
 * written back to the panel; the getters only report what the checkboxes show.
 */
package com.intellij.lang.typescript.compiler.ui;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;

import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLanguageServiceDialog extends DialogWrapper {

  private final JBCheckBox myCodeCompletion = new JBCheckBox(JSBundle.message("typescript.compiler.configurable.service.use.completion"));
  private final JBCheckBox myAnnotation = new JBCheckBox(JSBundle.message("typescript.compiler.configurable.service.use.annotation"));

  private final JPanel myPanel;

  /**
   * Keeps the extra services in the order they were passed, because it is a linked map, so
   * getAdditionalSettingsValues returns them in display order.
   */
  private final Map<TypeScriptServerServiceSettings, JBCheckBox> myServiceCheckboxes;

  protected TypeScriptLanguageServiceDialog(@Nullable Project project,
                                            TypeScriptLanguageServicePanel settings,
                                            @NotNull List<TypeScriptServerServiceSettings> additionalSettings) {
    super(project);
    setTitle(JSBundle.message("typescript.compiler.configurable.service.title"));
    final FormBuilder builder = FormBuilder.createFormBuilder();

    builder.addComponent(myCodeCompletion);
    builder.addComponent(myAnnotation);

    myCodeCompletion.setSelected(settings.isUseServiceCompletion());
    myAnnotation.setSelected(settings.isUseServiceAnnotation());

    // Values already stored on the panel. Entries whose keys are not in additionalSettings get no
    // checkbox and are dropped.
    final Map<TypeScriptServerServiceSettings, Boolean> additionalValues = settings.getAdditionalSettingsValues();

    myServiceCheckboxes = ContainerUtil.newLinkedHashMap();

    for (TypeScriptServerServiceSettings additionalSetting : additionalSettings) {
      final JBCheckBox checkBox = new JBCheckBox(additionalSetting.getTitle());
      // The service's own default is applied first, then replaced by the stored panel value if one
      // exists for this key.
      checkBox.setSelected(additionalSetting.isUseService());
      myServiceCheckboxes.put(additionalSetting, checkBox);
      if (additionalValues.containsKey(additionalSetting)) {
        checkBox.setSelected(additionalValues.get(additionalSetting));
      }

      builder.addComponent(checkBox);
    }

    myPanel = builder.getPanel();

    // init() must run after myPanel is assigned, because DialogWrapper builds its content through
    // createCenterPanel, which returns myPanel.
    init();
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myPanel;
  }

  public boolean isUseAnnotation() {
    return myAnnotation.isSelected();
  }

  public boolean isUseCodeCompletion() {
    return myCodeCompletion.isSelected();
  }

  @Nullable
  @Override
  protected String getHelpId() {
    return "settings.typescript.service.options";
  }

  /**
   * Builds a fresh snapshot of the current checkbox states on each call, so later edits to the
   * result do not touch the dialog.
   */
  public Map<TypeScriptServerServiceSettings, Boolean> getAdditionalSettingsValues() {
    final Map<TypeScriptServerServiceSettings, Boolean> result = ContainerUtil.newLinkedHashMap();
    for (Map.Entry<TypeScriptServerServiceSettings, JBCheckBox> entry : myServiceCheckboxes.entrySet()) {
      result.put(entry.getKey(), entry.getValue().isSelected());
    }
    return result;
  }
}
