/*
 * Tree view of package.json scripts in which each build-file node gets one leaf per npm script, or
 * a single greyed placeholder when it has none. Rendering, persistent ids and speed search look at
 * the node's user object: an NpmScriptsStructure for a file node, an NpmScript for a script node,
 * or the placeholder string. Selected script nodes become a JsbtTaskSet to run. A script node can
 * also open the matching property in its package.json.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskSet;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskTreeView;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;

import icons.JavaScriptLanguageIcons;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NpmTaskTreeView extends JsbtTaskTreeView {
  /**
   * The placeholder is stored as a plain string user object and recognized by equality in
   * customizeCell.
   */
  private static final String NO_SCRIPTS_FOUND = "No scripts found";
  
  public NpmTaskTreeView(@NotNull NpmScriptsService service,
                         @NotNull Project project,
                         @Nullable String layoutPlace) {
    super(service, project, layoutPlace);
  }

  @Override
  protected void addBuildfileChildren(@NotNull DefaultMutableTreeNode buildfileTreeNode, @NotNull JsbtFileStructure _structure) {
    NpmScriptsStructure structure = (NpmScriptsStructure)_structure;
    for (NpmScript script : structure.getScripts()) {
      // allowsChildren is false, so each script node is a leaf.
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(script, false);
      buildfileTreeNode.add(node);
    }
    // The placeholder is added only when there are no scripts, so hasTaskNodes still reports false
    // for such a file.
    if (structure.getScripts().isEmpty()) {
      buildfileTreeNode.add(new DefaultMutableTreeNode(NO_SCRIPTS_FOUND, false));
    }
  }

  @Override
  protected boolean hasTaskNodes(@NotNull DefaultMutableTreeNode packageJsonTreeNode) {
    // Returns true at the first child carrying an NpmScript; a file holding only the placeholder
    // gives false.
    int childCount = packageJsonTreeNode.getChildCount();
    for (int i = 0; i < childCount; i++) {
      DefaultMutableTreeNode child = ObjectUtils.tryCast(packageJsonTreeNode.getChildAt(i), DefaultMutableTreeNode.class);
      NpmScript task = NpmScript.getUserObject(child);
      if (task != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void customizeCell(@NotNull Project project,
                               @NotNull ColoredTreeCellRenderer renderer,
                               @NotNull DefaultMutableTreeNode node) {
    // Checks run in order: file node, then placeholder, then script; a node matching none is
    // rendered with nothing appended.
    NpmScriptsStructure structure = NpmScriptsStructure.getUserObject(node);
    if (structure != null) {
      renderer.setIcon(JavaScriptLanguageIcons.BuildTools.Npm.Npm_16);
      renderer.setIconOnTheRight(false);
      // The file node shows its package.json path relative to the project.
      renderer.append(JsbtUtil.getRelativePath(project, structure.getBuildfile()));
      return;
    }

    if (NO_SCRIPTS_FOUND.equals(node.getUserObject())) {
      renderer.append(NO_SCRIPTS_FOUND, SimpleTextAttributes.GRAYED_ATTRIBUTES);
      return;
    }

    NpmScript script = NpmScript.getUserObject(node);
    if (script != null) {
      renderer.setIcon(JavaScriptLanguageIcons.BuildTools.BuildToolTask);
      renderer.append(script.getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }
  }

  @Override
  @Nullable
  protected String getPersistentId(@NotNull DefaultMutableTreeNode node) {
    // File nodes are keyed by their full path and script nodes by name; the placeholder gets null.
    NpmScriptsStructure structure = NpmScriptsStructure.getUserObject(node);
    if (structure != null) {
      return structure.getBuildfile().getPath();
    }

    NpmScript script = NpmScript.getUserObject(node);
    return script != null ? script.getName() : null;
  }

  @Override
  protected String stringifyForSpeedSearch(@NotNull DefaultMutableTreeNode node) {
    NpmScript script = NpmScript.getUserObject(node);
    // Non-script nodes give an empty string, so speed search effectively matches only script
    // names.
    return script != null ? script.getName() : "";
  }

  @Override
  @Nullable
  protected JsbtTaskSet createTaskSetFromSelectedNodes() {
    // A set is built only when every selected node is a script and all share one package.json.
    // Selecting "build" and "test" from the same file gives a set with both names; mixing files or
    // including a file node gives null.
    List<DefaultMutableTreeNode> nodes = getSelectedNodes();
    if (nodes.isEmpty()) {
      return null;
    }
    NpmScriptsStructure resultStructure = null;
    List<String> taskNames = new SmartList<String>();
    for (DefaultMutableTreeNode node : nodes) {
      NpmScript script = NpmScript.getUserObject(node);
      if (script == null) return null;
      NpmScriptsStructure structure = script.getStructure();
      if (resultStructure != null && !resultStructure.equals(structure)) {
        return null;
      }
      resultStructure = structure;
      taskNames.add(script.getName());
    }
    // Defensive; the loop either returns early or assigns a structure for a non-empty selection.
    if (resultStructure == null) {
      return null;
    }
    return new JsbtTaskSet(resultStructure, taskNames);
  }

  @Override
  @Nullable
  protected OpenFileDescriptor createJumpToSourceDescriptor(@NotNull Project project,
                                                            @NotNull DefaultMutableTreeNode node) {
    NpmScript script = NpmScript.getUserObject(node);
    if (script != null) {
      VirtualFile virtualPackageJson = script.getStructure().getBuildfile();
      // The script's JSON property is looked up by name in its package.json; when it is not found
      // there is nothing to jump to and null is returned.
      JsonProperty property = NpmScriptsUtil.findScriptProperty(project, virtualPackageJson, script.getName());
      if (property != null) {
        Location location = PsiLocation.fromPsiElement(property);
        if (location != null) {
          return location.getOpenFileDescriptor();
        }
      }
    }
    return null;
  }

  @Override
  protected boolean isDebugAvailable() {
    // Debugging is offered for npm scripts unconditionally.
    return true;
  }

}
