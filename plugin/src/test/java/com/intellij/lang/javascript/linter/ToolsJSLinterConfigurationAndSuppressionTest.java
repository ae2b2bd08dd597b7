/*
 * Checks three parts of the linter base. It tests the upward search for a config file by name over
 * a small in-memory folder tree. It tests how a linter's settings are stored and loaded, with the
 * enabled flag kept apart from the XML, and which suppression actions a linter error gets. Small
 * subclasses of the base types supply the tree nodes, state, configuration and suppression texts.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The linter base: finding a linter's config file by name, a linter's stored settings with their enabled flag, and the actions that switch a rule off. */
class ToolsJSLinterConfigurationAndSuppressionTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  /** A file or folder of a small in-memory tree. */
  private static final class Node extends VirtualFile {
    private final String myName;
    private final Node myParent;
    private final boolean myDirectory;
    private final List<VirtualFile> myChildren = new ArrayList<>();

    Node(String name, Node parent, boolean directory) {
      myName = name;
      myParent = parent;
      myDirectory = directory;
      // Registering with the parent here is what makes this node appear in the parent's
      // getChildren, in creation order.
      if (parent != null) parent.myChildren.add(this);
    }

    @Override
    public @NotNull String getName() {
      return myName;
    }

    @Override
    public @NotNull String getPath() {
      // The root's name is empty, so paths start with a slash: root, then web, then src gives
      // /web/src.
      return myParent == null ? myName : myParent.getPath() + "/" + myName;
    }

    @Override
    public VirtualFile getParent() {
      return myParent;
    }

    @Override
    public VirtualFile[] getChildren() {
      return myChildren.toArray(VirtualFile.EMPTY_ARRAY);
    }

    @Override
    public boolean isDirectory() {
      return myDirectory;
    }
  }

  @Test
  void theNearestFolderHoldingAnyOfTheNamesWinsAndTheWalkStopsAtItsLimit() {
    // Tree used below: /web/.eslintrc.json, /web/src/.eslintrc.js, and /web/src/app containing a
    // folder named .eslintrc.json.
    Node root = new Node("", null, true);
    Node project = new Node("web", root, true);
    new Node(".eslintrc.json", project, false);
    Node src = new Node("src", project, true);
    Node rcJs = new Node(".eslintrc.js", src, false);
    Node app = new Node("app", src, true);
    new Node(".eslintrc.json", app, true); // a folder of that name is no config file
    String[] names = {".eslintrc.json", ".eslintrc.js"};

    // a nearer folder wins over a name listed earlier but found higher up
    assertSame(rcJs, JSLinterConfigFileUtil.lookupFileByName(app, names));
    // The walk from app finds only a folder of a listed name there, which does not count, so it
    // moves to src, whose .eslintrc.js wins over the file one level higher.
    assertEquals("/web/src/.eslintrc.js", JSLinterConfigFileUtil.lookupFileByName(app, names).getPath());
    // the stop folder is searched, its parents are not
    assertSame(rcJs, JSLinterConfigFileUtil.lookupFileByName(app, names, src));
    // With app as the limit the walk never leaves app, and app's only match is a folder, so the
    // result is null.
    assertNull(JSLinterConfigFileUtil.lookupFileByName(app, names, app));
    // With only this one name, src has no match and the walk goes on to the file in web.
    assertEquals("/web/.eslintrc.json", JSLinterConfigFileUtil.lookupFileByName(app, ".eslintrc.json").getPath());
  }

  /**
   * The base class holds the enabled and enabledChanged flags; each setter returns a new instance
   * instead of changing this one.
   */
  private static final class SampleState extends JSLinterState<SampleState> {
    final String myOptions;

    SampleState(boolean enabled, boolean enabledChanged, String options) {
      super(enabled, enabledChanged);
      myOptions = options;
    }

    @Override
    public SampleState setEnabled(boolean enabled) {
      return new SampleState(enabled, isEnabledChanged(), myOptions);
    }

    @Override
    public SampleState setEnabledChanged(boolean enabledChanged) {
      return new SampleState(isEnabled(), enabledChanged, myOptions);
    }

    @Override
    public boolean equals(Object o) {
      // Equality ignores enabledChanged, so a pending toggle does not make two states differ, and
      // hashCode uses only the options, which keeps it consistent with equals.
      return o instanceof SampleState s && s.isEnabled() == isEnabled() && s.myOptions.equals(myOptions);
    }

    @Override
    public int hashCode() {
      return myOptions.hashCode();
    }
  }

  private abstract static class SampleLintInspection extends JSLinterInspection {
  }

  /**
   * Only the options go to XML and back; fromXml marks the state enabled, but the configuration
   * still reports the inspection's flag, as the second test shows.
   */
  private static final class SampleConfiguration extends JSLinterConfiguration<SampleState> {
    SampleConfiguration(Project project) {
      super(project);
    }

    @Override
    protected @NotNull Class<? extends JSLinterInspection> getInspectionClass() {
      return SampleLintInspection.class;
    }

    @Override
    protected @NotNull Element toXml(@NotNull SampleState state) {
      return new Element("sample").setAttribute("options", state.myOptions);
    }

    @Override
    protected @NotNull SampleState fromXml(@NotNull Element element) {
      return new SampleState(true, false, element.getAttributeValue("options"));
    }

    @Override
    protected @NotNull SampleState getDefaultState() {
      // A state equal to this default is not stored, which is why getState starts out null.
      return new SampleState(false, false, "");
    }
  }

  @Test
  void settingsEqualToTheDefaultAreNotStoredAndAnEnableToggleStaysPendingUntilSaved() {
    SampleConfiguration configuration = new SampleConfiguration(project);
    assertNull(configuration.getState());
    assertFalse(configuration.isEnabled());
    // Reading isEnabled does not create a stored state.
    assertNull(configuration.getState());

    // Switching the linter on only records a pending toggle in the state, which the next save
    // applies.
    configuration.setEnabled(true);
    ExtendedLinterState<SampleState> extended = configuration.getExtendedState();
    assertTrue(extended.isEnabled());
    assertTrue(extended.getState().isEnabledChanged());
    // saving hands the toggle to the inspection once; an enabled linter differs from the default and is stored
    Element stored = configuration.getState();
    assertNotNull(stored);
    assertEquals("", stored.getAttributeValue("options"));
    // Saving clears the pending toggle, so a later save does not apply it again.
    assertFalse(configuration.getLinterState().isEnabledChanged());
    assertTrue(configuration.isEnabled());

    // a forced update takes the flag from the inspection, which saving switched on in the project's profile
    assertTrue(configuration.getExtendedState(true).isEnabled());
  }

  @Test
  void loadedSettingsTakeTheirEnabledFlagFromTheInspectionNotFromTheXml() {
    SampleConfiguration configuration = new SampleConfiguration(project);
    // fromXml builds an enabled state, yet isEnabled is false, because the flag comes from the
    // inspection and not from the loaded XML.
    configuration.loadState(new Element("sample").setAttribute("options", "--quiet"));
    assertEquals("--quiet", configuration.getLinterState().myOptions);
    assertFalse(configuration.isEnabled());

    configuration.setExtendedState(ExtendedLinterState.create(false, new SampleState(false, false, "--fix")));
    assertEquals("--fix", configuration.getState().getAttributeValue("options"));
    // nothing toggled: the stored options change, the flag stays untouched
    assertFalse(configuration.getLinterState().isEnabledChanged());
  }

  @Test
  void anAbstractConfigurationIsRefusedAndAnInspectionKeyIsItsShortName() {
    // JSLinterConfiguration is abstract, so getInstance rejects it; only the start of the message
    // is checked.
    RuntimeException abstractClass =
      assertThrows(RuntimeException.class, () -> JSLinterConfiguration.getInstance(project, JSLinterConfiguration.class));
    assertTrue(abstractClass.getMessage().startsWith("Only non-abstract class instances are allowed"));
    // The key is the class's simple name without its Inspection suffix: SampleLintInspection gives
    // SampleLint.
    assertEquals("SampleLint", JSLinterInspection.getHighlightDisplayKeyByClass(SampleLintInspection.class).toString());
  }

  /**
   * Names the tool ESLint, finds no existing suppression comments and builds fixed comment texts;
   * only the action titles are checked.
   */
  private static final class SampleSuppression extends JSLinterSuppressionUtil {
    @Override
    protected @NotNull String getToolName() {
      return "ESLint";
    }

    @Override
    protected String getRulesFromFileLevelComment(@NotNull com.intellij.psi.PsiComment comment) {
      return null;
    }

    @Override
    protected String getRulesFromLineSuppressionComment(@NotNull com.intellij.psi.PsiComment comment) {
      return null;
    }

    @Override
    protected @NotNull String buildLineCommentText(String rule, String suppressingText) {
      return "eslint-disable-line";
    }

    @Override
    protected @NotNull String buildFileCommentText(String suppressingText, String rule) {
      return "eslint-disable";
    }
  }

  @Test
  void anErrorWithARuleIsSuppressedForItsRuleBeforeAllRulesAndOneWithoutARuleNotAtAll() {
    SampleSuppression suppression = new SampleSuppression();
    List<String> texts = new ArrayList<>();
    // An error at row 3, column 5 with the rule no-console.
    for (SuppressIntentionAction action : suppression.getSuppressionsForError(new JSLinterError(3, 5, "Unexpected console statement.", "no-console", null))) {
      texts.add(action.getText());
    }
    // Actions for the rule come before the all-rules ones, and within each pair the current line
    // comes before the whole file.
    assertEquals(List.of("Suppress 'no-console' for the current line", "Suppress 'no-console' for the whole file",
                         "Suppress all ESLint rules for the current line", "Suppress all ESLint rules for the whole file"), texts);
    // Neither an empty rule nor an error built without a rule gets any suppression action.
    assertTrue(suppression.getSuppressionsForError(new JSLinterError(3, 5, "Parsing error.", "", null)).isEmpty());
    assertTrue(suppression.getSuppressionsForError(new JSLinterError(3, 5, "Parsing error.")).isEmpty());
  }
}
