/*
 * Builds the settings form for a local Node interpreter. The form shows the interpreter's name
 * read-only and offers an npm/yarn package picker whose candidates come from
 * NPM_PACKAGE_DESCRIPTOR. resetEditor must run before applyEditor. It stores the interpreter whose
 * executable path applyEditor reuses, and the picker's supplier also reads that interpreter.
 * applyEditor returns a new interpreter built from that path and the chosen package directory.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterEditor;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsLocalInterpreterEditor implements NodeJsInterpreterEditor<NodeJsLocalInterpreter> {
  /**
   * Accepts either "npm" or "yarn" as the package. Packages found in the interpreter's global
   * modules directory are listed ahead of the inherited search results.
   */
  private static final NodePackageDescriptor NPM_PACKAGE_DESCRIPTOR = new NodePackageDescriptor("npm", "yarn") {
    @NotNull
    @Override
    public NodePackageRef createPackageRef(@NotNull String text) {
      // A bare accepted name becomes a by-name reference rather than a package whose path is that
      // text. For example, "yarn" gives a ref named yarn, while "/opt/yarn" goes through
      // createPackage.
      if (getPackageNames().contains(text)) {
        return NodePackageRef.create(text);
      }
      return super.createPackageRef(text);
    }

    @NotNull
    @Override
    public List<NodePackageRef> listPackageRefs(@NotNull Project project, @Nullable NodeJsInterpreter interpreter,
                                                @Nullable VirtualFile contextFileOrDirectory) {
      List<NodePackageRef> result = ContainerUtil.newArrayList();
      // globally installed packages come first
      if (interpreter instanceof NodeJsLocalInterpreter) {
        VirtualFile globalNodeModulesDir = ((NodeJsLocalInterpreter)interpreter).getGlobalNodeModulesVirtualDir();
        if (globalNodeModulesDir != null) {
          for (String name : getPackageNames()) {
            List<CompletionModuleInfo> modules = ContainerUtil.newArrayList();
            // Each accepted name is added at most once, and only if the search of the global
            // directory found a module with that name.
            NodeModuleSearchUtil.findModuleWithNameInDirectory(modules, globalNodeModulesDir, ModuleType.GLOBALLY_INSTALLED, name);
            if (!modules.isEmpty()) {
              result.add(NodePackageRef.create(name));
            }
          }
        }
      }
      // The inherited search is given a null interpreter, and its refs are appended after the
      // global ones without merging.
      List<NodePackageRef> refs = super.listPackageRefs(project, null, contextFileOrDirectory);
      result.addAll(refs);
      return result;
    }
  };
  private final JBTextField myNodeField;
  private final NodePackageField myNpmPackageField;
  private final JPanel myPanel;
  /**
   * Null until resetEditor is first called; the package field's supplier reads it on demand.
   */
  private NodeJsLocalInterpreter myInterpreter;

  public NodeJsLocalInterpreterEditor(@NotNull final Project project) {
    myNodeField = new JBTextField();
    myNodeField.setEditable(false);
    // The lambda reads myInterpreter when the field asks, so it always sees the interpreter from
    // the latest resetEditor.
    myNpmPackageField = new NodePackageField(project, NPM_PACKAGE_DESCRIPTOR, () -> myInterpreter, null);
    myPanel = FormBuilder.createFormBuilder()
      .addLabeledComponent("&Node interpreter:", myNodeField)
      .addLabeledComponent("Np&m package:", myNpmPackageField)
      .addComponentFillVertically(new JPanel(), 0)
      .getPanel();
  }

  public void setPreferredWidthToFitText() {
    SwingHelper.setPreferredWidthToFitText(myNodeField);
    myNpmPackageField.setPreferredWidthToFitText();
  }

  @Override
  public void resetEditor(@NotNull NodeJsLocalInterpreter interpreter) {
    myInterpreter = interpreter;
    myNodeField.setText(interpreter.getPresentableName());
    // Preselects the interpreter's current npm package directory, wrapped as a package.
    myNpmPackageField.setSelected(new NodePackage(interpreter.getNpmPackageDir()));
  }

  @NotNull
  @Override
  public NodeJsLocalInterpreter applyEditor() {
    NodePackage pkg = myNpmPackageField.getSelected();
    // Only the package choice is editable; the interpreter path comes from the last reset. Calling
    // this before resetEditor dereferences a null myInterpreter.
    return new NodeJsLocalInterpreter(myInterpreter.getInterpreterSystemDependentPath(), pkg.getSystemDependentPath());
  }

  @NotNull
  @Override
  public JComponent getEditorComponent() {
    return myPanel;
  }
}
