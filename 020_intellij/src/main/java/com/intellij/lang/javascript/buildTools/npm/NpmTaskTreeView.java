/*
 * Tree panel that shows each package.json as a node with its npm scripts as leaf children. Script
 * nodes carry NpmScript user objects. A file with no scripts gets one String placeholder child,
 * which the rendering, sorting and task checks each treat separately. The view also gives nodes
 * persistent ids and speed-search text. It turns a selection of scripts from one file into a task
 * set for running, and opens the script's property in package.json on jump to source.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtSortingMode;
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
  private static final String NO_SCRIPTS_FOUND = "No scripts found";

  public NpmTaskTreeView(@NotNull NpmScriptsService service, @NotNull Project project, @Nullable String layoutPlace) {
    super(service, project, layoutPlace);
  }

  @Override
  protected void addBuildfileChildren(@NotNull DefaultMutableTreeNode buildfileTreeNode, @NotNull JsbtFileStructure _structure) {
    // The cast requires the structure passed in to be an NpmScriptsStructure.
    NpmScriptsStructure structure = (NpmScriptsStructure) _structure;
    for (NpmScript script : structure.getScripts()) {
      // The second argument false makes each script node a leaf that cannot get children.
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(script, false);
      buildfileTreeNode.add(node);
    }
    if (structure.getScripts().isEmpty()) {
      // The placeholder is a plain String, not a script, so hasTaskNodes and
      // getPresentableTaskName ignore it.
      buildfileTreeNode.add(new DefaultMutableTreeNode(NO_SCRIPTS_FOUND, false));
    }
  }

  @Override
  protected boolean hasTaskNodes(@NotNull DefaultMutableTreeNode packageJsonTreeNode) {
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
  protected void customizeCell(@NotNull Project project, @NotNull ColoredTreeCellRenderer renderer, @NotNull DefaultMutableTreeNode node) {
    // Three node kinds are drawn: file nodes get the npm icon and a project-relative path, the
    // placeholder is greyed, and script nodes get the task icon and the script name.
    NpmScriptsStructure structure = NpmScriptsStructure.getUserObject(node);
    if (structure != null) {
      renderer.setIcon(JavaScriptLanguageIcons.BuildTools.Npm.Npm_16);
      renderer.setIconOnTheRight(false);
      renderer.append(JsbtUtil.getRelativePath(project, structure.getBuildfile()));
    }
    else if (NO_SCRIPTS_FOUND.equals(node.getUserObject())) {
      renderer.append(NO_SCRIPTS_FOUND, SimpleTextAttributes.GRAYED_ATTRIBUTES);
    }
    else {
      NpmScript script = NpmScript.getUserObject(node);
      if (script != null) {
        renderer.setIcon(JavaScriptLanguageIcons.BuildTools.BuildToolTask);
        renderer.append(script.getName(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
      }
    }
  }

  @Nullable
  @Override
  protected String getPersistentId(@NotNull DefaultMutableTreeNode node) {
    NpmScriptsStructure structure = NpmScriptsStructure.getUserObject(node);
    if (structure != null) {
      return structure.getBuildfile().getPath();
    }
    else {
      NpmScript script = NpmScript.getUserObject(node);
      return script != null ? script.getName() : null;
    }
  }

  protected String stringifyForSpeedSearch(@NotNull DefaultMutableTreeNode node) {
    NpmScript script = NpmScript.getUserObject(node);
    // Non-script nodes, including file nodes and the placeholder, give an empty string to speed
    // search.
    return script != null ? script.getName() : "";
  }

  @Override
  protected String getPresentableTaskName(@NotNull DefaultMutableTreeNode node) {
    NpmScript script = NpmScript.getUserObject(node);
    return script != null ? script.getName() : null;
  }

  /** By name, script nodes only; otherwise 0, so the sort keeps the package.json order. */
  @Override
  protected int compareNodes(@NotNull DefaultMutableTreeNode node1, @NotNull DefaultMutableTreeNode node2,
                             @NotNull JsbtSortingMode sortingMode) {
    NpmScript script1 = NpmScript.getUserObject(node1);
    NpmScript script2 = NpmScript.getUserObject(node2);
    if (sortingMode != JsbtSortingMode.NAME || script1 == null || script2 == null) return 0;
    // Unlike the case-sensitive order in NpmScriptsStructure, this comparison ignores case, so
    // "build" sorts before "Test".
    return script1.getName().compareToIgnoreCase(script2.getName());
  }

  @Nullable
  @Override
  protected JsbtTaskSet createTaskSetFromSelectedNodes() {
    List<DefaultMutableTreeNode> nodes = getSelectedNodes();
    if (nodes.isEmpty()) {
      return null;
    }
    else {
      NpmScriptsStructure resultStructure = null;
      List<String> taskNames = new SmartList<String>();
      for (DefaultMutableTreeNode node : nodes) {
        NpmScript script = NpmScript.getUserObject(node);
        if (script == null) {
          return null;
        }
        NpmScriptsStructure structure = script.getStructure();
        if (resultStructure != null && !resultStructure.equals(structure)) {
          return null;
        }
        resultStructure = structure;
        taskNames.add(script.getName());
      }

      if (resultStructure == null) {
        return null;
      }
      else {
        return new JsbtTaskSet(resultStructure, taskNames);
      }
    }
  }

  @Nullable
  @Override
  protected OpenFileDescriptor createJumpToSourceDescriptor(@NotNull Project project, @NotNull DefaultMutableTreeNode node) {
    NpmScript script = NpmScript.getUserObject(node);
    if (script != null) {
      VirtualFile virtualPackageJson = script.getStructure().getBuildfile();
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

  protected boolean isDebugAvailable() {
    return false;
  }
}
