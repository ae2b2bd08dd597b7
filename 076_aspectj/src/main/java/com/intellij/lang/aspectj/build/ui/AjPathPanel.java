package com.intellij.lang.aspectj.build.ui;

import com.intellij.lang.aspectj.build.config.AjIdeaPathEntries;
import com.intellij.lang.aspectj.build.config.AjPathEntries;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor of an aspect path: the list of library and module entries of a project or module.
 */
public class AjPathPanel extends JPanel {
  private final List<AjPathEntries.Entry> myEntries = new ArrayList<>();

  public AjPathPanel(@NotNull AjIdeaPathEntries.Context context) {
    super(new BorderLayout());
  }

  @NotNull
  public List<AjPathEntries.Entry> getEntries() {
    return new ArrayList<>(myEntries);
  }

  /** A null list empties the editor. */
  public void setEntries(@Nullable List<AjPathEntries.Entry> entries) {
    myEntries.clear();
    if (entries != null) myEntries.addAll(entries);
  }
}
