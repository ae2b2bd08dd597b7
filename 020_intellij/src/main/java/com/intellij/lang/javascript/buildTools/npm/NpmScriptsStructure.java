/*
 * Holds the npm scripts of one package.json file. It keeps them sorted by name, alongside a
 * matching list of just their names that serves as the task names. Both lists start empty and are
 * only replaced together in setScripts, so they always have the same length and order.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmScriptsStructure extends JsbtFileStructure {
  private List<NpmScript> myScripts = ImmutableList.of();
  private List<String> myTaskNames = ImmutableList.of();

  public NpmScriptsStructure(@NotNull VirtualFile packageJson) {
    super(packageJson);
  }

  public List<NpmScript> getScripts() {
    return myScripts;
  }

  @Override
  @NotNull
  public List<String> getTaskNames() {
    return myTaskNames;
  }

  /**
   * Sorts the caller's list in place, so it must be modifiable. Sorting uses case-sensitive
   * String.compareTo, so "Test" comes before "build".
   */
  public void setScripts(@NotNull List<NpmScript> scripts) {
    Collections.sort(scripts, new Comparator<NpmScript>() {
      @Override
      public int compare(NpmScript script1, NpmScript script2) {
        return script1.getName().compareTo(script2.getName());
      }
    });
    myScripts = ImmutableList.copyOf(scripts);
    // Lists.transform returns a lazy view; copyOf takes a fixed snapshot of the names in the
    // sorted order.
    myTaskNames = ImmutableList.copyOf(Lists.transform(myScripts, new Function<NpmScript, String>() {
      @Override
      public String apply(NpmScript input) {
        return input.getName();
      }
    }));
  }

  @Nullable
  public static NpmScriptsStructure getUserObject(@Nullable DefaultMutableTreeNode node) {
    if (node == null) {
      return null;
    }
    else {
      return ObjectUtils.tryCast(node.getUserObject(), NpmScriptsStructure.class);
    }
  }
}
