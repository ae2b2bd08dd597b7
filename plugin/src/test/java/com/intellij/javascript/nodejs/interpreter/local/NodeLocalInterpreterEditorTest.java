/*
 * Checks the local interpreter editor in two ways. A reset-then-apply round trip must keep both
 * the node path and the npm package directory. The editor's private npm package descriptor, read
 * by reflection, must turn a bare name into a name reference and an absolute path into a constant
 * package.
 */
package com.intellij.javascript.nodejs.interpreter.local;

import com.intellij.javascript.nodejs.util.NodePackageDescriptor;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.project.Project;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NodeLocalInterpreterEditorTest {
  @Test
  void appliedInterpreterKeepsTheNodePathAndTakesTheChosenNpmPackage() {
    // File.getPath puts the expected values in the platform's separator form, matching the
    // system-dependent paths the applied interpreter returns.
    String node = new File("/opt/node/bin/node").getPath();
    String npm = new File("/opt/npm-custom").getPath();
    NodeJsLocalInterpreterEditor editor = new NodeJsLocalInterpreterEditor(TestElements.of(Project.class, Map.of()));
    editor.resetEditor(new NodeJsLocalInterpreter(node, npm));

    NodeJsLocalInterpreter applied = editor.applyEditor();
    assertEquals(node, applied.getInterpreterSystemDependentPath());
    assertEquals(npm, applied.getNpmPackageDir());
  }

  @Test
  void aPackageNameTypedInTheNpmFieldIsANameReferenceAndAnythingElseAPath() throws Exception {
    // The descriptor is a private static field, so it is made accessible and read with get(null).
    Field field = NodeJsLocalInterpreterEditor.class.getDeclaredField("NPM_PACKAGE_DESCRIPTOR");
    field.setAccessible(true);
    NodePackageDescriptor descriptor = (NodePackageDescriptor)field.get(null);
    NodePackageRef yarn = descriptor.createPackageRef("yarn");
    // A bare name stays a reference resolved later by the name "yarn", not a fixed package.
    assertFalse(yarn.isConstant());
    assertEquals("yarn", yarn.getReferenceName());
    NodePackageRef path = descriptor.createPackageRef("/opt/yarn");
    // A path gives a constant package whose location is that path in system-dependent form.
    assertTrue(path.isConstant());
    assertEquals(new File("/opt/yarn").getPath(), path.getConstantPackage().getSystemDependentPath());
  }
}
