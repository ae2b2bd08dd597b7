/*
 * Exercises the Node interpreter lists and settings rows against the shared application-level
 * NodeLocalVersionsManager. managerWith replaces the manager's state with an empty one and then
 * registers the given files, so each test starts from only its own interpreters. The path lists
 * from NodeDetectionUtil and the NodeInterpretersView table all read from that manager, and the
 * table compares its last reset against the manager's current list. The last test checks which
 * labelled rows NodeSettingsView lays out in each of its two modes.
 */
package com.intellij.javascript.nodejs;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.settings.NodeSettingsView;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.text.SemVer;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JComponent;
import javax.swing.JLabel;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The Node interpreter rows of the settings UI: the lists fed by the application service that knows the local interpreters, and the settings view. */
class NodeInterpreterSettingsViewsTest {
  private static NodeLocalVersionsManager managerWith(File... interpreters) {
    NodeLocalVersionsManager manager = NodeLocalVersionsManager.getInstance();
    // getInstance hands every test the same service, and loading a state replaces the whole list,
    // so interpreters registered by earlier tests are dropped here.
    manager.loadState(new Element("node-interpreters"));
    for (File interpreter : interpreters) {
      manager.addInterpreterPath(interpreter.getPath());
    }
    return manager;
  }

  @Test
  void theInterpreterFieldOffersEachKnownInterpreterOnceAndRemoteOnesOnlyWithARemoteManager(@TempDir Path dir) throws IOException {
    File node = Files.createFile(dir.resolve("node")).toFile();
    managerWith(node);
    List<String> offered = NodeDetectionUtil.listAllPossibleNodeInterpretersPaths();
    // The known interpreter is offered first, converted to the platform's separators.
    assertEquals(FileUtil.toSystemDependentName(node.getPath()), offered.get(0));
    // A set of the same paths keeps the same size only if no path is offered twice.
    assertEquals(offered.size(), new HashSet<>(offered).size());
    // no remote interpreter manager is registered, so the remote variant offers the same paths
    assertNull(NodeJSRemoteInterpreterManager.getInstance());
    assertEquals(offered, NodeDetectionUtil.listAllPossibleNodeInterpretersWithRemote());
  }

  @Test
  void theInterpretersTableShowsTheKnownInterpretersAndSeesOneDeletedElsewhere(@TempDir Path dir) throws IOException {
    File a = Files.createFile(dir.resolve("a-node")).toFile();
    File b = Files.createFile(dir.resolve("b-node")).toFile();
    NodeLocalVersionsManager manager = managerWith(a, b);
    NodeInterpretersView view = new NodeInterpretersView(null, false);
    // reset copies the manager's current list into the table; afterwards nothing counts as
    // modified and no row is selected.
    view.reset();
    assertFalse(view.isModified());
    assertNull(view.getSelected());
    // Deleting through the manager rather than through the table makes the table report a change,
    // since isModified compares against the manager's present list.
    manager.deleteInterpreter(a.getPath());
    assertTrue(view.isModified());
    view.reset();
    assertFalse(view.isModified());
  }

  @Test
  void rowsAreOrderedNewestVersionFirstThenByPath() {
    List<Pair<String, SemVer>> rows = new ArrayList<>(List.of(
      Pair.create("a", new SemVer("0.10.0", 0, 10, 0)),
      Pair.create("b", new SemVer("4.0.0", 4, 0, 0)),
      Pair.create("a", new SemVer("4.0.0", 4, 0, 0))));
    // Rows sort by version, newest first, and then by path. The two 4.0.0 rows come first, a
    // before b, and a 0.10.0 falls last even though its path is a.
    Collections.sort(rows, NodeInterpretersView.COMPARATOR);
    assertEquals(List.of("a 4.0.0", "b 4.0.0", "a 0.10.0"),
                 rows.stream().map(p -> p.getFirst() + " " + p.getSecond().getRawVersion()).toList());
  }

  @Test
  void loadedInterpretersAreListedAtOnce(@TempDir Path dir) throws IOException {
    File node = Files.createFile(dir.resolve("node")).toFile();
    NodeLocalVersionsManager manager = managerWith(node);
    Element state = new Element("node-interpreters");
    state.addContent(new Element("node-interpreter").setAttribute("path", FileUtil.toSystemIndependentName(dir.resolve("other").toString())));
    // This second load replaces the list, so the node file added by managerWith is no longer
    // there.
    manager.loadState(state);
    // the list follows the loaded state before any background refresh has run
    assertEquals(List.of(FileUtil.toSystemIndependentName(dir.resolve("other").toString())),
                 manager.getVersions().stream().map(p -> p.getFirst()).toList());
  }

  private static List<String> labels(JComponent panel) {
    // Texts are gathered in component order, which is the order in which the rows are laid out.
    List<String> result = new ArrayList<>();
    for (Component c : panel.getComponents()) {
      // the core sources row is a label too, empty while no version is known
      if (c instanceof JLabel && !((JLabel)c).getText().isEmpty()) result.add(((JLabel)c).getText());
    }
    return result;
  }

  @Test
  void theSettingsViewBuildsThePackageManagerRowOnlyOutsideTheRuntimePage() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    // With false as the last argument, the interpreter label, the package manager label and the
    // package field are all built, in that order.
    JComponent own = new NodeSettingsView(project, null, false).getComponent();
    assertEquals(List.of(NodeJsInterpreterField.getLabelTextForComponent(), NpmUtil.getPackageManagerPackageFieldLabelText()), labels(own));
    assertTrue(Arrays.stream(own.getComponents()).anyMatch(c -> c instanceof NodePackageField));

    // With true, only the interpreter row is built.
    JComponent onRuntimePage = new NodeSettingsView(project, null, true).getComponent();
    assertEquals(List.of(NodeJsInterpreterField.getLabelTextForComponent()), labels(onRuntimePage));
    assertFalse(Arrays.stream(onRuntimePage.getComponents()).anyMatch(c -> c instanceof NodePackageField));
  }
}
