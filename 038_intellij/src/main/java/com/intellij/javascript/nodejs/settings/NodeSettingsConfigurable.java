/*
 * Settings page that edits the project's Node.js interpreter and package manager package.
 * createComponent builds a NodeSettingsView. reset loads the refs stored in the interpreter and
 * npm managers into that view, isModified compares the view against them, and apply writes the
 * view's values back. Until createComponent runs the view is null, so reset and apply do nothing
 * and isModified reports no change. Static helpers open this page in the settings dialog, either
 * directly or from an action.
 */
package com.intellij.javascript.nodejs.settings;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSettingsConfigurable implements SearchableConfigurable, Configurable.NoScroll {
  public static final  String                         ID = "settings.nodejs";
  @NotNull private final Project                      myProject;
  /**
   * Both this and the flag below are only passed on to the view; the one-argument constructor sets
   * them to null and false.
   */
  private final          VirtualFile                  myRequestor;
  private final          boolean                      myOneClickConfiguration;
  /**
   * Null until createComponent runs; each call replaces it with a new view.
   */
  private                NodeSettingsView             myView;
  private final          NodeJsInterpreterManager     myInterpreterManager;
  private final          NpmManager                   myNpmManager;

  public NodeSettingsConfigurable(@NotNull Project project) {
    this(project, null, false);
  }

  public NodeSettingsConfigurable(@NotNull Project project, @Nullable VirtualFile requestor, boolean oneClickConfiguration) {
    myProject = project;
    myRequestor = requestor;
    myOneClickConfiguration = oneClickConfiguration;
    // The managers are looked up once per page, so every later comparison and write goes to these
    // project instances.
    myInterpreterManager = NodeJsInterpreterManager.getInstance(project);
    myNpmManager = NpmManager.getInstance(project);
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return JSBundle.message("settings.nodejs.name");
  }

  @Override
  public String getHelpTopic() {
    return getId();
  }

  @Override
  public JComponent createComponent() {
    myView = new NodeSettingsView(myProject, myRequestor, myOneClickConfiguration);
    return myView.getComponent();
  }

  @Override
  public boolean isModified() {
    NodeSettingsView view = myView;
    // Before the component exists there is nothing to compare against, so the page is never
    // reported as dirty.
    if (view == null) {
      return false;
    }

    final NodeJsInterpreterRef prevInterpreter = myInterpreterManager.getInterpreterRef();
    final NodeJsInterpreterRef nextInterpreter = view.getInterpreterRef();

    final NodePackageRef prevPmPackageRef = myNpmManager.getPackageRef();
    final NodePackageRef nextPmPackageRef = view.getPackageManagerPackageRef();

    // Either ref differing by equals marks the page dirty, e.g. the same interpreter with a
    // different package manager path still returns true.
    return !prevInterpreter.equals(nextInterpreter) || !prevPmPackageRef.equals(nextPmPackageRef);
  }

  @Override
  public void apply() {
    final NodeSettingsView view = myView;
    if (view != null) {
      // The old refs are read before the setters run; reading them afterwards would make the
      // change check below always false.
      NodeJsInterpreterRef oldInterpreterRef = myInterpreterManager.getInterpreterRef();
      NodeJsInterpreterRef newInterpreterRef = view.getInterpreterRef();
      myInterpreterManager.setInterpreterRef(newInterpreterRef);

      NodePackageRef oldNpmRef = myNpmManager.getPackageRef();
      NodePackageRef newNpmRef = view.getPackageManagerPackageRef();
      myNpmManager.setPackageRef(newNpmRef);

      // Code analysis is restarted only when a ref actually changed, so applying an unchanged page
      // triggers no reanalysis.
      if (!oldInterpreterRef.equals(newInterpreterRef) || !oldNpmRef.equals(newNpmRef)) {
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }
    }
  }

  @Override
  public void reset() {
    final NodeSettingsView view = myView;
    if (view != null) {
      // Overwrites whatever the user edited in the view with the stored values.
      view.setInterpreterRef(myInterpreterManager.getInterpreterRef());
      view.setPackageManagerPackageRef(myNpmManager.getPackageRef());
    }
  }

  /** An action that opens this page; the callback, if any, runs once the dialog is closed. */
  @NotNull
  public static AnAction createConfigureInterpreterAction(@NotNull Project project, @Nullable Runnable callback) {
    return new AnAction(JSBundle.message("settings.nodejs.configure.interpreter.action")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        showSettingsDialog(project);
        // Runs after the dialog call returns, whether or not the user applied anything.
        if (callback != null) {
          callback.run();
        }
      }
    };
  }

  public static void showSettingsDialog(@NotNull final Project project) {
    ShowSettingsUtil.getInstance().showSettingsDialog(project, NodeSettingsConfigurable.class);
  }
}
