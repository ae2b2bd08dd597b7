/*
 * Each view builds its panel once in the constructor, and getComponent returns that same panel
 * every time. resetFrom copies a scope's paths, with the platform's separators, and for suites and
 * tests its names into the fields. applyTo reads the edited values back into a
 * JsTestRunScope.Builder. The two path fields use path shortening, so applyTo takes the absolute
 * path through PathShortener instead of the raw field text. The test-name editor exists only when
 * the view was given a label, and both directions skip the names without it.
 */
package com.intellij.javascript.testing.runScope;

import com.intellij.javascript.jest.scope.JestTestFileScopeView;
import com.intellij.javascript.testFramework.util.TestFullNameView;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.SwingHelper;
import com.intellij.webcore.ui.PathShortener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The form of one scope kind in a test run configuration editor: shows the scope's values and writes the edited ones
 * back into a scope builder. {@link JsTestRunScopeKind#createView} makes the view of each kind.
 */
public abstract class JsTestRunScopeView {
  public abstract @NotNull JComponent getComponent();

  /**
   * Each view reads only the scope values it shows and ignores the rest.
   */
  public abstract void resetFrom(@NotNull JsTestRunScope scope);

  /**
   * Each view sets only the builder values it edits, so values set earlier by other code stay as
   * they are.
   */
  public abstract void applyTo(@NotNull JsTestRunScope.Builder builder);

  /** All tests: nothing to set. */
  static final class All extends JsTestRunScopeView {
    /**
     * An empty panel, so the editor can still show something for this kind.
     */
    private final JPanel myPanel = new JPanel();

    @Override
    public @NotNull JComponent getComponent() {
      return myPanel;
    }

    @Override
    public void resetFrom(@NotNull JsTestRunScope scope) {
    }

    @Override
    public void applyTo(@NotNull JsTestRunScope.Builder builder) {
    }
  }

  /** The tests of one directory. */
  static final class Directory extends JsTestRunScopeView {
    private final TextFieldWithBrowseButton myDirectoryField = new TextFieldWithBrowseButton();
    private final JPanel myPanel;

    Directory(@NotNull Project project) {
      // A shortened path may be on display, which is why applyTo reads the path through
      // PathShortener rather than getText.
      PathShortener.enablePathShortening(myDirectoryField.getTextField(), null);
      // Adds path completion to the field, and a browse dialog limited to choosing one folder.
      SwingHelper.installFileCompletionAndBrowseDialog(project, myDirectoryField,
                                                       JavaScriptBundle.message("rc.testRunScope.testDirectory.browseTitle"),
                                                       FileChooserDescriptorFactory.createSingleFolderDescriptor());
      myPanel = new FormBuilder()
        .setAlignLabelOnRight(false)
        .addLabeledComponent(JavaScriptBundle.message("rc.testRunScope.testDirectory.label"), myDirectoryField)
        .getPanel();
    }

    @Override
    public @NotNull JComponent getComponent() {
      return myPanel;
    }

    @Override
    public void resetFrom(@NotNull JsTestRunScope scope) {
      // The field shows the path with the platform's separators; applyTo turns what is shown back
      // into an absolute path.
      myDirectoryField.setText(FileUtil.toSystemDependentName(scope.getTestDirectoryPath()));
    }

    @Override
    public void applyTo(@NotNull JsTestRunScope.Builder builder) {
      builder.testDirectoryPath(PathShortener.getAbsolutePath(myDirectoryField.getTextField()));
    }
  }

  /** One test file, and for a suite or a test also the chain of names leading to it. */
  static final class TestFile extends JsTestRunScopeView {
    private final TextFieldWithBrowseButton myTestFileField;
    private final TestFullNameView myTestNameView;
    private final JPanel myPanel;

    /** With a null name label the view shows the test file only. */
    TestFile(@NotNull Project project,
             @NlsContexts.PopupTitle String fullTestNamePopupTitle,
             @NlsContexts.Label String fullTestNameLabel) {
      // Uses the same test file field that the Jest file scope view creates.
      myTestFileField = JestTestFileScopeView.createTestFileTextField(project);
      FormBuilder builder = new FormBuilder()
        .setAlignLabelOnRight(false)
        .addLabeledComponent(JavaScriptBundle.message("rc.testRunScope.testFile.label"), myTestFileField);
      // Only the label decides whether names are edited; a popup title given without a label is
      // ignored. With no label, myTestNameView stays null, and that null is what resetFrom and
      // applyTo check.
      if (fullTestNameLabel != null) {
        myTestNameView = new TestFullNameView(fullTestNamePopupTitle);
        builder.addLabeledComponent(fullTestNameLabel, myTestNameView.getComponent());
      }
      else {
        myTestNameView = null;
      }
      myPanel = builder.getPanel();
    }

    @Override
    public @NotNull JComponent getComponent() {
      return myPanel;
    }

    @Override
    public void resetFrom(@NotNull JsTestRunScope scope) {
      myTestFileField.setText(FileUtil.toSystemDependentName(scope.getTestFilePath()));
      if (myTestNameView != null) {
        // Names are shown only by the suite and test views; the plain file view never reads them.
        myTestNameView.setNames(scope.getTestNames());
      }
    }

    @Override
    public void applyTo(@NotNull JsTestRunScope.Builder builder) {
      builder.testFilePath(PathShortener.getAbsolutePath(myTestFileField.getTextField()));
      if (myTestNameView != null) {
        // For the file-only view, no names are written, so the builder keeps whatever names it
        // already held.
        builder.testNames(myTestNameView.getNames());
      }
    }
  }
}
