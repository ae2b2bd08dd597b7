/*
 * Leaves the project tree as it is and only answers data requests for the selected nodes. A
 * background-thread data request gets a provider that handles the preselect-new-action key. It
 * finds the Rails app of the first selected PSI node's module and checks which app root holds that
 * node's file. The result is a condition naming the generators or the template for the New menu to
 * preselect.
 */
package org.jetbrains.plugins.ruby.rails.projectView_old.v2;

import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.projectView.impl.nodes.BasePsiNode;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.rails.model.RailsApp;

public class RailsProjectViewDataProvider implements TreeStructureProvider {
  @NotNull
  @Override
  public Collection<AbstractTreeNode<?>> modify(
    @NotNull AbstractTreeNode<?> parent,
    @NotNull Collection<AbstractTreeNode<?>> children,
    ViewSettings settings
  ) {
    // Children are returned unchanged; the class only contributes getData.
    return children;
  }

  @Override
  public Object getData(@NotNull Collection<? extends AbstractTreeNode<?>> selected, @NotNull String dataId) {
    // Only the background-thread data key is answered here, so the module and Rails root lookups
    // run inside the returned provider and not in this call.
    if (PlatformCoreDataKeys.BGT_DATA_PROVIDER.is(dataId)) {
      return new DataProvider() {
        @Override
        public Object getData(@NotNull String slowDataId) {
          // The anonymous provider keeps the selection passed to the outer call, so every later
          // key it is asked for is resolved against that same selection.
          return getSlowData(slowDataId, selected);
        }
      };
    } else {
      return null;
    }
  }

  @Nullable
  private static Object getSlowData(
    @NotNull String dataId,
    @NotNull Collection<? extends AbstractTreeNode<?>> selected
  ) {
    // Only the first selected node is looked at; an empty selection or any other key yields null.
    if (LangDataKeys.PRESELECT_NEW_ACTION_CONDITION.is(dataId) && selected.size() > 0) {
      AbstractTreeNode<?> selectedNode = ContainerUtil.getFirstItem(selected);
      if (selectedNode instanceof BasePsiNode) {
        // The node's value is cast to PsiElement, relying on BasePsiNode holding one.
        PsiElement element = (PsiElement) selectedNode.getValue();
        return getPreselectNewActionCondition(element);
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  @Nullable
  private static Condition<AnAction> getPreselectNewActionCondition(PsiElement element) {
    VirtualFile selectedFile = PsiUtilCore.getVirtualFile(element);
    if (selectedFile != null) {
      Module module = ModuleUtilCore.findModuleForFile(selectedFile, element.getProject());
      RailsApp app = RailsApp.fromModule(module);
      if (app != null) {
        // Roots are tested in this order and the first match wins, so a file under both the
        // controllers and views roots gets the controller condition.
        if (isUnder(app.getControllersRoot(), selectedFile)) {
          return new PreselectGeneratorCondition("controller", "rspec_controller");
        } else if (isUnder(app.getModelsRoot(), selectedFile)) {
          return new PreselectGeneratorCondition("model", "rspec_model");
        } else if (isUnder(app.getMigrationsRoot(), selectedFile)) {
          return new PreselectGeneratorCondition("migration");
        } else if (isUnder(app.getIntegrationTestRoot(), selectedFile)) {
          return new PreselectGeneratorCondition("integration_test");
        } else if (isUnder(app.getViewsRoot(), selectedFile)) {
          return new PreselectTemplateCondition("Erb File");
        }
      }
    }
    return null;
  }

  private static boolean isUnder(VirtualFile root, VirtualFile selectedFile) {
    // A null root counts as no match, so the check moves on to the next root. Non-strict matching
    // lets the root itself match, so selecting the controllers directory preselects the controller
    // generators.
    return root != null && VfsUtilCore.isAncestor(root, selectedFile, false);
  }
}
