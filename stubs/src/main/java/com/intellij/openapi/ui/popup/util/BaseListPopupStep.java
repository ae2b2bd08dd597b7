// Stand-in for the host: a list popup step over given values.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.PopupStep;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.util.List;

/**
 * The title is never returned: getTitle is not overridden, so it gives null here, while the host's
 * step returns this title.
 */
public class BaseListPopupStep<T> implements ListPopupStep<T> {
  private final String myTitle;
  private final List<T> myValues;
  private Runnable myFinalRunnable;

  public BaseListPopupStep(String title, List<T> values) {
    myTitle = title;
    myValues = values;
  }

  @Override
  public List<T> getValues() {
    return myValues;
  }

  public PopupStep onChosen(T selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }

  public boolean isSpeedSearchEnabled() {
    return false;
  }

  public void canceled() {
  }

  public Icon getIconFor(T value) {
    return null;
  }

  public @NotNull String getTextFor(T value) {
    return String.valueOf(value);
  }

  public boolean isMnemonicsNavigationEnabled() {
    return false;
  }

  /** The action to run once the popup has closed (the popup runs it). */
  public PopupStep doFinalStep(Runnable runnable) {
    myFinalRunnable = runnable;
    return PopupStep.FINAL_CHOICE;
  }

  @Override
  public Runnable getFinalRunnable() {
    return myFinalRunnable;
  }
}
