/*
 * Base for linter settings pages. When the settings UI asks for a component, it builds a
 * JSLinterView through the subclass, disposing any earlier view first, and it drops the view in
 * disposeUIResources. Subclasses supply the view and the id, and the id also serves as the help
 * topic. Extended linter state is read and written through the project's JSLinterConfiguration
 * instance for a given configuration class. In full-mode dialogs, the enclosing dialog can be
 * resized once to fit the view's preferred size.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.ex.SingleConfigurableEditor;
import com.intellij.openapi.options.newEditor.SettingsDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.ui.SwingHelper;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class UntypedJSLinterConfigurable implements SearchableConfigurable {
  protected final Project myProject;
  protected final boolean myFullModeDialog;
  @Nullable protected JSLinterView myView;

  protected UntypedJSLinterConfigurable(@NotNull final Project project, boolean fullModeDialog) {
    myProject = project;
    myFullModeDialog = fullModeDialog;
  }

  @Override
  public String getHelpTopic() {
    return getId();
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    // Disposing the old view before replacing it stops repeated createComponent calls from leaving
    // the previous view's resources behind.
    if (myView != null) myView.disposeResources();
    myView = createView();
    return myView.getComponent();
  }

  @Override
  public boolean isModified() {
    return myView != null;
  }

  @Override
  public void disposeUIResources() {
    if (myView != null) {
      myView.disposeResources();
      // Clearing the field makes a second disposal call do nothing and lets a later
      // createComponent build a fresh view.
      myView = null;
    }
  }

  @NotNull
  protected abstract JSLinterView createView();

  @NotNull
  public abstract String getId();

  public void showEditDialog() {
    ShowSettingsUtil.getInstance().editConfigurable(myProject, this);
  }

  protected void resizeDialogToFitPreferredSize(@NotNull final JSLinterView view) {
    // Outside full mode, nothing is done and the host decides the dialog size.
    if (myFullModeDialog) {
      Component component = view.getComponent();
      // The Once connector calls showNotify only on the component's first display, when
      // findInstance can reach the enclosing dialog.
      new UiNotifyConnector.Once(component, new Activatable.Adapter() {
        @Override
        public void showNotify() {
          final DialogWrapper dialogWrapper = DialogWrapper.findInstance(component);
          if (dialogWrapper instanceof SettingsDialog || dialogWrapper instanceof SingleConfigurableEditor) {
            // invokeLater runs the resize after the current show event has been handled.
            SwingUtilities.invokeLater(() -> SwingHelper.adjustDialogSizeToFitPreferredSize(dialogWrapper));
          }
        }
      });
    }
  }

  @NotNull
  public final <TState extends JSLinterState<TState>> ExtendedLinterState<TState> getExtendedState(
    Class<? extends JSLinterConfiguration<TState>> configurationClass) {

    return JSLinterConfiguration.getInstance(myProject, configurationClass).getExtendedState(true);
  }


  public final <TState extends JSLinterState<TState>> void setExtendedState(
    @NotNull ExtendedLinterState<TState> state,
    Class<? extends JSLinterConfiguration<TState>> configurationClass) {
    JSLinterConfiguration<TState> configuration = JSLinterConfiguration.getInstance(myProject, configurationClass);
    configuration.setExtendedState(state);
  }

  protected Project getProject() {
    return myProject;
  }

  protected boolean isFullModeDialog() {
    return myFullModeDialog;
  }
}
