package com.intellij.lang.javascript.linter;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A linter's settings page over its typed state: the page body is a {@link JSLinterBaseView} of that
 * state, filled from the linter's configuration on reset and written back to it on apply (the
 * Enable checkbox becomes the inspection's enabled flag).
 */
public abstract class JSLinterConfigurable<T extends JSLinterState<T>> extends UntypedJSLinterConfigurable {
  private final Class<? extends JSLinterConfiguration<T>> myConfigurationClass;
  private JSLinterBaseView<T> myBaseView;

  protected JSLinterConfigurable(@NotNull Project project,
                                 @NotNull Class<? extends JSLinterConfiguration<T>> configurationClass,
                                 boolean fullModeDialog) {
    super(project, fullModeDialog);
    myConfigurationClass = configurationClass;
  }

  @NotNull
  protected abstract JSLinterBaseView<T> createBaseView();

  @NotNull
  @Override
  protected JSLinterView createView() {
    final JSLinterBaseView<T> baseView = createBaseView();
    myBaseView = baseView;
    JSLinterView view = new JSLinterView() {
      @NotNull
      @Override
      public JComponent getComponent() {
        return baseView.getComponent();
      }
    };
    resizeDialogToFitPreferredSize(view);
    return view;
  }

  @Override
  public void reset() {
    if (myBaseView != null) {
      ExtendedLinterState<T> extendedState = getExtendedState(myConfigurationClass);
      myBaseView.setState(extendedState.getState().setEnabled(extendedState.isEnabled()));
    }
  }

  @Override
  public void apply() {
    if (myBaseView != null) {
      T state = myBaseView.getState();
      setExtendedState(ExtendedLinterState.create(state.isEnabled(), state), myConfigurationClass);
    }
  }

  @Override
  public void disposeUIResources() {
    super.disposeUIResources();
    myBaseView = null;
  }
}
