// Stand-in for the host: the event an action runs on: its data context and presentation.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

public class AnActionEvent {
  private final Map<String, Object> myData;
  private final Presentation myPresentation = new Presentation();

  public AnActionEvent(@NotNull Map<String, Object> data) {
    myData = data;
  }

  public @Nullable Project getProject() {
    return (Project)myData.get("project");
  }

  public @Nullable Object getData(@NotNull String key) {
    return myData.get(key);
  }

  public @NotNull Presentation getPresentation() {
    return myPresentation;
  }

  public @NotNull DataContext getDataContext() {
    return myData::get;
  }

  public @NotNull String getPlace() {
    Object place = myData.get("place");
    return place instanceof String ? (String)place : "";
  }

  /**
   * This is always null here; the real event gives the input event that triggered the action, when
   * there was one.
   */
  public @Nullable java.awt.event.InputEvent getInputEvent() {
    return null;
  }

  public @Nullable <T> T getData(@NotNull DataKey<T> key) {
    return key.getData(getDataContext());
  }
}
