/*
 * Keeps a project's linter settings as an immutable state object, saves them as XML and keeps the
 * enabled flag in step with the linter's inspection in the project profile. The enabled flag is
 * read from the inspection whenever the state is loaded or defaulted, not from the XML. A toggle
 * made through setEnabled or setExtendedState is only marked in the state, and it is written to
 * the inspection when the platform calls getState to save.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.lang.reflect.Modifier;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public abstract class JSLinterConfiguration<T extends JSLinterState<T>> implements PersistentStateComponent<Element> {
  private final Project myProject;
  private volatile T myState;

  public JSLinterConfiguration(@NotNull Project project) {
    myProject = project;
  }

  public final void setLinterState(@NotNull T state) {
    // This may store the default state first. A new state that differs from the current one
    // restarts code analysis, so files are highlighted again with the new settings.
    final T oldState = getLinterState();
    if (!state.equals(oldState)) {
      DaemonCodeAnalyzer.getInstance(myProject).restart();
    }
    myState = state;
  }

  @NotNull
  public final T getLinterState() {
    return getLinterState(false);
  }

  @NotNull
  public final T getLinterState(boolean forceUpdateInspection) {
    T state = myState;
    // With no state yet, the default is used, and its enabled flag is taken from the inspection
    // and cached.
    if (state == null) {
      state = getDefaultState();
      forceUpdateInspection = true;
    }

    if (forceUpdateInspection) {
      state = state.setEnabled(isInspectionEnabled());
      myState = state;
    }
    //noinspection ConstantConditions
    return state;
  }

  public final boolean isEnabled() {
    return getLinterState().isEnabled();
  }

  /** The toggle is pending until the settings are saved, as one made in the settings page. */
  public final void setEnabled(boolean enabled) {
    setExtendedState(ExtendedLinterState.create(enabled, getLinterState()));
  }

  @NotNull
  public final ExtendedLinterState<T> getExtendedState() {
    return getExtendedState(false);
  }

  @NotNull
  public final ExtendedLinterState<T> getExtendedState(boolean forceUpdateInspection) {
    T state = getLinterState(forceUpdateInspection);
    return ExtendedLinterState.create(state.isEnabled(), state);
  }

  public final void setExtendedState(@NotNull ExtendedLinterState<T> extendedState) {
    T state = extendedState.getState();
    // Example: current enabled is false and the new value is true, so the change is marked; a
    // state that is already marked stays marked even when toggled back.
    boolean enabledChanged = state.isEnabledChanged() || extendedState.isEnabled() != getLinterState().isEnabled();
    setLinterState(state.setEnabled(extendedState.isEnabled()).setEnabledChanged(enabledChanged));
  }

  @Override
  public final Element getState() {
    T state = myState;
    if (state == null) {
      // With nothing stored, there is nothing to save.
      return null;
    }
    // On save, the pending toggle is written to the inspection and the stored state is unmarked.
    if (state.isEnabledChanged()) {
      setInspectionEnabled(state.isEnabled());
      myState = state.setEnabledChanged(false);
    }
    // A state equal to the default writes no XML.
    if (state.equals(getDefaultState())) {
      return null;
    }

    return toXml(state);
  }

  @Override
  public final void loadState(Element element) {
    if (element != null) {
      T state = fromXml(element);
      // The inspection's status replaces whatever enabled value the XML held.
      myState = state.setEnabled(isInspectionEnabled());
    }
  }

  protected final boolean isInspectionEnabled() {
    return JSLinterInspection.isToolEnabled(myProject, getInspectionClass(), null);
  }

  protected final void setInspectionEnabled(boolean enabled) {
    JSLinterInspection.setToolEnabled(myProject, getInspectionClass(), enabled);
  }

  @NotNull
  protected abstract Class<? extends JSLinterInspection> getInspectionClass();

  @NotNull
  protected abstract Element toXml(@NotNull T state);

  @NotNull
  protected abstract T fromXml(@NotNull Element element);

  @NotNull
  protected abstract T getDefaultState();

  @NotNull
  public static <T extends JSLinterConfiguration> T getInstance(@NotNull Project project, @NotNull Class<T> configurationClass) {
    // Abstract classes are rejected before the service lookup, and a class with no registered
    // project service fails as well.
    if (Modifier.isAbstract(configurationClass.getModifiers())) {
      throw new RuntimeException("Only non-abstract class instances are allowed, " + configurationClass + " class was required.");
    }

    T instance = ServiceManager.getService(project, configurationClass);
    if (instance == null) {
      throw new RuntimeException(configurationClass + " is not found!");
    }
    return instance;
  }
}
