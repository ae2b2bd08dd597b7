// Stand-in for the host: one step of a popup.
package com.intellij.openapi.ui.popup;

public interface PopupStep<T> {
  PopupStep FINAL_CHOICE = null;

  default String getTitle() {
    return null;
  }

  default PopupStep onChosen(T selectedValue, boolean finalChoice) {
    return FINAL_CHOICE;
  }

  default boolean hasSubstep(T selectedValue) {
    return false;
  }

  default void canceled() {
  }

  default boolean isSpeedSearchEnabled() {
    return false;
  }

  default boolean isAutoSelectionEnabled() {
    return false;
  }

  /** What runs once the popup has closed after a final choice. */
  default Runnable getFinalRunnable() {
    return null;
  }

  default javax.swing.Icon getIconFor(T value) {
    return null;
  }

  default String getTextFor(T value) {
    return String.valueOf(value);
  }
}
