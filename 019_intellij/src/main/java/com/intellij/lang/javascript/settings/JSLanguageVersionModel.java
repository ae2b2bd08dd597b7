/*
 * Combo-box model that lists the visible JavaScript language levels and holds one selected level,
 * starting at DEFAULT. The list is fixed when the model is created. Only the selection changes,
 * and each real change notifies listeners.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.lang.javascript.dialects.JSLanguageLevel;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.jetbrains.annotations.NotNull;

public class JSLanguageVersionModel extends AbstractListModel<JSLanguageLevel> implements ComboBoxModel<JSLanguageLevel> {
  @NotNull
  private JSLanguageLevel myLanguageLevel = JSLanguageLevel.DEFAULT;
  @NotNull
  private List<JSLanguageLevel> myLevels = JSLanguageLevel.getVisibleLevels();

  JSLanguageVersionModel() {
  }

  @Override
  public void setSelectedItem(Object anItem) {
    // Items that are not in the list are ignored, and so is reselecting the current level. Index
    // -1 signals a selection change rather than a change to the list.
    if (!myLanguageLevel.equals(anItem) && myLevels.indexOf(anItem) != -1) {
      myLanguageLevel = (JSLanguageLevel)anItem;
      fireContentsChanged(this, -1, -1);
    }
  }

  @Override
  public JSLanguageLevel getSelectedItem() {
    return myLanguageLevel;
  }

  @Override
  public int getSize() {
    return myLevels.size();
  }

  @Override
  public JSLanguageLevel getElementAt(int index) {
    return myLevels.get(index);
  }
}
