/*
 * Tests that the bundle-install action resolves its command's first element against PATH, in place
 * in the list it was given, and keeps the other arguments. A command not found is left as given,
 * and applying the action does not throw.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RubyDockerQuickfixTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  @Test
  void bundleInstallResolvesTheCommandOnPathAndKeepsItsArguments() {
    // The list must be mutable, because applying the action replaces element 0 with the resolved
    // path.
    List<String> commands = new ArrayList<>(List.of("sh", "-c", "exit 0"));
    RubyDockerBundleInstallQuickfix fix = new RubyDockerBundleInstallQuickfix(null, commands, "Run bundle install");

    fix.applyFix(project, null);

    File sh = new File(commands.get(0));
    // "sh" must become an absolute path to an executable file whose name is still sh.
    assertTrue(sh.isAbsolute() && sh.getName().equals("sh") && sh.canExecute(), commands.get(0));
    assertEquals(List.of("-c", "exit 0"), commands.subList(1, 3));

    // a second apply finds the path already resolved
    fix.applyFix(project, null);
    assertEquals(sh.getPath(), commands.get(0));
  }

  @Test
  void commandNotOnPathIsLeftAsGivenAndTheFailedStartIsSwallowed() {
    // The name is not on PATH, so element 0 cannot be resolved and the list must come back
    // unchanged.
    List<String> commands = new ArrayList<>(List.of("no-such-bundler-xyz", "install"));

    new RubyDockerBundleInstallQuickfix(null, commands, "Run bundle install").applyFix(project, null);

    assertEquals(List.of("no-such-bundler-xyz", "install"), commands);
  }
}
