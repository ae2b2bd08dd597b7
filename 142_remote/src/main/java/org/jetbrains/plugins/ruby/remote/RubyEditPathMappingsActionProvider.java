/*
 * Adds an "Edit Path Mappings" button to the Ruby SDK tree, for SDKs whose additional data is
 * remote. A tree selection listener passes the selected SDK's remote data to a
 * RemoteMappingsHolder, or clears and hides the button for any other selection. The holder's
 * callbacks set the button's visibility and enabled state and an empty flag. updateButton turns
 * that flag into a warning icon, and a click opens the holder's mapping editor.
 */
package org.jetbrains.plugins.ruby.remote;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.LayeredIcon;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;
import com.jetbrains.plugins.remotesdk.ui.RemoteMappingsHolder;

import javax.swing.Icon;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.gem.ui.RubySdkGemsConfigurableBase;

public class RubyEditPathMappingsActionProvider extends RubySdkCustomActionProvider {
  private static final Logger LOG = Logger.getInstance(RubyRemoteInterpreterManagerImpl.class.getName());

  @Override
  public AnActionButton createAction(@NotNull Project project, @NotNull Tree sdkTree, @NotNull Disposable disposable) {
    return new RubyEditPathMappingsAction(project, sdkTree);
  }

  private static class RubyEditPathMappingsAction extends AnActionButton {

    private static final Icon myDefaultIcon = AllIcons.Vcs.MapBase;
    /**
     * A warning decorator laid over the map icon, shown while the presentation text is empty.
     */
    private static final Icon myProblemIcon = new LayeredIcon(AllIcons.Vcs.MapBase, AllIcons.General.WarningDecorator);

    private final RemoteMappingsHolder myMappingsHolder;
    /**
     * Written from the holder's updatePresentation callback and read in updateButton; volatile
     * makes the write visible across threads.
     */
    private volatile boolean myIsEmpty;

    public RubyEditPathMappingsAction(@NotNull final Project project, @NotNull Tree sdkTree) {
      super("Edit Path Mappings", myDefaultIcon);
      // Null or empty messages are dropped; any other error is logged only at debug level.
      Consumer<String> errorConsumer = new Consumer<String>() {
        @Override
        public void consume(String s) {
          if (StringUtil.isNotEmpty(s)) {
            LOG.debug("Can not evaluate path mappings due to: " + s);
          }
        }
      };
      // The holder's visibility and enabled callbacks are routed to this button. The tooltip is
      // ignored and the presentation string is always empty.
      myMappingsHolder = new RemoteMappingsHolder(project, RemoteRunner.RUBY_PREFIX, errorConsumer) {
        @Override
        protected void setToolTipText(String toolTipText) {
        }

        @Override
        protected void updatePresentation(@Nullable String text) {
          // Null or empty text marks the mappings as empty, so the next updateButton shows the
          // warning icon.
          setIsEmpty(StringUtil.isEmpty(text));
        }

        @Override
        protected String getPresentation() {
          return "";
        }

        @Override
        protected void setVisible(boolean visible) {
          RubyEditPathMappingsAction.this.setVisible(visible);
        }

        @Override
        protected void setEnabled(boolean enabled) {
          RubyEditPathMappingsAction.this.setEnabled(enabled);
        }
      };

      sdkTree.addTreeSelectionListener(new TreeSelectionListener() {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
          // No new lead selection path means no SDK.
          Sdk sdk = e.getNewLeadSelectionPath() != null
                    ? RubySdkGemsConfigurableBase.getSdkByPath(e.getNewLeadSelectionPath())
                    : null;
          if (sdk != null) {
            SdkAdditionalData data = sdk.getSdkAdditionalData();
            if (data instanceof RubyRemoteSdkAdditionalData) {
              RubyRemoteSdkAdditionalData remoteData = (RubyRemoteSdkAdditionalData)data;
              // A remote SDK reloads the holder for its id, and the listener returns here before
              // the hiding branch below.
              myMappingsHolder.updateServerId(remoteData.getSdkId(),remoteData);
              return;
            }
          }
          // No selection, or an SDK without remote data: the holder is cleared and the button is
          // hidden.
          myMappingsHolder.clearAndShowDisabled(null, null);
          setVisible(false);
        }
      });
    }

    private void setIsEmpty(boolean isEmpty) {
      myIsEmpty = isEmpty;
    }

    @Override
    public void updateButton(AnActionEvent e) {
      super.updateButton(e);
      // Chosen on every update from the latest empty flag.
      e.getPresentation().setIcon(myIsEmpty ? myProblemIcon : myDefaultIcon);
    }

    @Override
    public void actionPerformed(AnActionEvent event) {
      myMappingsHolder.editPathMappings();
    }
  }
}
