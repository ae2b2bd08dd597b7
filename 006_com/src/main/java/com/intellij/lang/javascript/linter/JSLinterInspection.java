/*
 * Connects JavaScript linters to the inspection framework. The visitor hands each file to an
 * external annotator that the subclass supplies, and passes along whether the run is on the fly.
 * The options panel shows a link that opens the linter's settings page. Static helpers find this
 * inspection in the project's current profile, using a short name derived from the subclass. They
 * use it to read or set enablement, stop a linter service and decide the severity of each reported
 * problem.
 */
package com.intellij.lang.javascript.linter;

import com.google.common.base.Joiner;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.ExternalAnnotatorInspectionVisitor;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.codeInspection.ex.PairedUnfairLocalInspectionTool;
import com.intellij.codeInspection.ui.MultipleCheckboxOptionsPanel;
import com.intellij.ide.DataManager;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ex.Settings;
import com.intellij.openapi.project.Project;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBInsets;

import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLinterInspection extends JSInspection implements PairedUnfairLocalInspectionTool {
  /**
   * Used only when the settings link is clicked but no project can be found.
   */
  private static final Logger LOG = Logger.getInstance(JSLinterInspection.class);

  /**
   * Called each time a visitor is built and each time the settings link is clicked, so
   * implementations should expect repeated calls.
   */
  @NotNull
  protected abstract JSLinterWithInspectionExternalAnnotator getExternalAnnotatorForBatchInspection();

  @NotNull
  public String getInspectionForBatchShortName() {
    // Returns this inspection's own short name, so the batch run pairs with this same inspection.
    String result = getShortName();
    return result;
  }

  // By default the severity reported by the linter wins over the inspection's own severity
  @NotNull
  protected HighlightSeverity chooseSeverity(@NotNull HighlightSeverity fromError, @NotNull HighlightSeverity inspectionSeverity) {
    return fromError;
  }

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    // Passing myOnTheFly lets the shared annotator tell editor highlighting apart from a batch
    // run.
    return new ExternalAnnotatorInspectionVisitor(
      holder,
      getExternalAnnotatorForBatchInspection(), myOnTheFly
    );
  }

  @Override
  @NotNull
  public String getGroupDisplayName() {
    String result = JavaScriptBundle.message("js.linters.inspection.group.name");
    return result;
  }

  @Override
  public JComponent createOptionsPanel() {
    // A left-aligned FlowLayout keeps the link at its natural width, indented 20 pixels by the
    // border.
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final HyperlinkLabel settingsLink = createSettingsLink();
    panel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
    panel.add(settingsLink);
    return panel;
  }

  @NotNull
  protected JComponent createOptionPanelForConfigFileOption(String configOptionName) {
    // The checkbox is bound to this inspection's option named configOptionName, and the settings
    // link is added below it with the same 20-pixel indent.
    MultipleCheckboxOptionsPanel result = new MultipleCheckboxOptionsPanel(this);
    result.addCheckbox(JavaScriptBundle.message("javascript.linter.use.severity.from.config.label"), configOptionName);
    result.setBorder(new EmptyBorder(new JBInsets(0, 20, 0, 0)));
    result.addComponent(createSettingsLink());
    return result;
  }

  // No-op by default; linters backed by a running service override this
  protected void ensureServiceStopped(@NotNull Project project) {
  }

  @Override
  public boolean isEnabledByDefault() {
    // Linter inspections stay off until the user enables them in the profile.
    return false;
  }

  @NotNull
  protected HyperlinkLabel createSettingsLink() {
    List<String> settingsPath = getSettingsPath();
    // For a path of three entries A, B and C, the link text is "A / B / C".
    String title = Joiner.on(" / ").join(settingsPath);

    final HyperlinkLabel settingsLink = new HyperlinkLabel(title);
    settingsLink.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void hyperlinkActivated(HyperlinkEvent e) {
        // The context is taken from the label itself, so the project and any Settings dialog are
        // found from where the label is shown.
        DataContext dataContext = DataManager.getInstance().getDataContext(settingsLink);
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        if (project == null) {
          LOG.warn("No project found in data context");
          return;
        }
        UntypedJSLinterConfigurable configurable = getExternalAnnotatorForBatchInspection().createSettingsConfigurable(project);
        Settings settings = Settings.KEY.getData(dataContext);
        // With no Settings dialog around the label, the configurable opens in its own dialog;
        // inside one, its page is selected there instead of opening a second dialog.
        if (settings == null) {
          configurable.showEditDialog();
        }
        else {
          settings.select(settings.find(configurable.getId()));
        }
      }
    });
    return settingsLink;
  }

  @NotNull
  protected List<String> getSettingsPath() {
    // This follows the settings tree: the JavaScript root, then the linters group, then this
    // inspection's display name; subclasses can override it to point elsewhere.
    List<String> path = ContainerUtil.newArrayList(
      JavaScriptBundle.message("settings.javascript.root.configurable.name"),
      JavaScriptBundle.message("settings.javascript.linters.configurable.name"),
      getDisplayName()
    );
    return path;
  }

  static void ensureInspectionServiceStopped(@NotNull Project project, @NotNull Class<? extends JSLinterInspection> cls) {
    InspectionProjectProfileManager profileManager = InspectionProjectProfileManager.getInstance(project);
    InspectionProfile currentProfile = profileManager.getCurrentProfile();
    String name = JSInspection.calcShortNameFromClass(cls);
    // If the current profile has no tool under that short name, nothing is stopped; a found tool
    // is cast on the assumption that it is a JSLinterInspection.
    InspectionToolWrapper inspectionTool = currentProfile.getInspectionTool(name, project);

    if (inspectionTool != null) {
      JSLinterInspection tool = (JSLinterInspection)inspectionTool.getTool();
      tool.ensureServiceStopped(project);
    }
  }

  public static boolean isToolEnabled(@NotNull Project project,
                                      @NotNull Class<? extends JSLinterInspection> cls,
                                      @Nullable PsiFile file) {
    InspectionProjectProfileManager profileManager = InspectionProjectProfileManager.getInstance(project);
    InspectionProfile currentProfile = profileManager.getCurrentProfile();
    // The file may be null; it is passed to the profile together with the key.
    HighlightDisplayKey key = getHighlightDisplayKeyByClass(cls);
    return currentProfile.isToolEnabled(key, file);
  }

  public static void setToolEnabled(@NotNull Project project, @NotNull Class<? extends JSLinterInspection> cls, boolean enabled) {
    HighlightDisplayKey key = getHighlightDisplayKeyByClass(cls);
    // Enablement is written to the current profile by the key's string name.
    InspectionProfileManager.getInstance(project).getCurrentProfile().setToolEnabled(key.toString(), enabled);
  }

  @NotNull
  public static HighlightDisplayKey getHighlightDisplayKeyByClass(@NotNull Class<? extends JSLinterInspection> cls) {
    String name = JSInspection.calcShortNameFromClass(cls);
    // If no key is registered under the name, a new one is built with the short name as both
    // constructor arguments.
    HighlightDisplayKey key = HighlightDisplayKey.find(name);
    if (key == null) {
      key = new HighlightDisplayKey(name, name);
    }
    return key;
  }

  @NotNull
  public static HighlightSeverity getSeverityForError(@Nullable HighlightSeverity severityFromError, @NotNull PsiFile file,
                                                      @NotNull Class<? extends JSLinterInspection> inspectionCls) {
    InspectionProjectProfileManager profileManager = InspectionProjectProfileManager.getInstance(file.getProject());
    InspectionProfile profile = profileManager.getCurrentProfile();
    HighlightDisplayKey key = getHighlightDisplayKeyByClass(inspectionCls);
    // This expects the inspection to be present in the current profile; the assert states that
    // expectation.
    InspectionToolWrapper toolWrapper = profile.getInspectionTool(key.toString(), file);
    assert toolWrapper != null;
    // The tool is cast to the concrete class so that its override of chooseSeverity is the one
    // called.
    JSLinterInspection inspection = (inspectionCls.cast(toolWrapper.getTool()));
    HighlightSeverity inspectionSeverity = profile.getErrorLevel(key, file).getSeverity();
    // Example: if the linter reports no severity, the profile's level is used. If it reports
    // WARNING while the profile says ERROR, the default chooseSeverity returns WARNING.
    if (severityFromError == null) return inspectionSeverity;
    return inspection.chooseSeverity(severityFromError, inspectionSeverity);
  }
}
