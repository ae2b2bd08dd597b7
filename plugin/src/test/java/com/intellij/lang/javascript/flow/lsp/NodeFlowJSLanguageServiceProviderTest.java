/*
 * Finds the Flow language-service provider among the project's registered providers and checks
 * which files it accepts and when it serves them. The first test uses the default project and
 * in-memory files, for which no server is started. The second installs a Flow binary with npm into
 * a temporary folder, points the project's Flow settings at it, asks the service for the type of a
 * variable and polls until the server answers. Afterwards it ends the process the service started
 * and then runs a separate stop command through the same Flow executable.
 */
package com.intellij.lang.javascript.flow.lsp;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.flow.FlowJSServerService;
import com.intellij.lang.javascript.flow.FlowJSSettings;
import com.intellij.lang.javascript.flow.FlowJSSettingsManager;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.service.JSLanguageServiceProvider;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class NodeFlowJSLanguageServiceProviderTest {
  @BeforeAll
  static void registerFileTypes() {
    JSFileTypesForTests.register();
  }

  private static JSLanguageServiceProvider provider(Project project) {
    // orElseThrow fails the test at once if no Flow provider is registered.
    return JSLanguageServiceProvider.getProviders(project).stream()
      .filter(p -> p instanceof FlowJSLanguageServiceProvider).findFirst().orElseThrow();
  }

  @Test
  void joinedProviderTakesJavaScriptFilesAndServesNoneWithoutAFlowServer() {
    JSLanguageServiceProvider provider = provider(ProjectManager.getInstance().getDefaultProject());
    LightVirtualFile js = new LightVirtualFile("a.js", JavaScriptFileType.INSTANCE, "// @flow\n");

    // Candidacy follows the file type: a JavaScript file is taken, a plain-text file is not.
    assertTrue(provider.isCandidate(js));
    assertFalse(provider.isCandidate(new LightVirtualFile("a.txt", PlainTextFileType.INSTANCE, "text")));
    // No Flow server is started for a file without a tree, and none exists before one is asked for.
    assertNull(provider.getService(js));
    assertTrue(provider.getAllServices().isEmpty());
  }

  @Test
  void flowFromNpmAnswersHoverOnAVariableOfAFileUnderAFlowConfig(@TempDir Path dir) throws Exception {
    // a flow-bin of the flow-lsp era, whose lsp command answers hover after an initialize alone
    Process npm = new ProcessBuilder("npm", "install", "--no-audit", "--no-fund", "flow-bin@0.80.0").directory(dir.toFile())
      .redirectErrorStream(true).redirectOutput(dir.resolve("npm.log").toFile()).start();
    // The bounded wait keeps a stuck install from hanging the run; exitValue is read only after
    // waitFor returned true, because the && short-circuits, and reading it from a running process
    // would throw.
    assertTrue(npm.waitFor(300, TimeUnit.SECONDS) && npm.exitValue() == 0, "npm install flow-bin failed");
    Path root = Files.createDirectories(dir.resolve("project"));
    // The config file at the project root makes the folder a Flow project, and the '// @flow'
    // header below marks the file for checking.
    Files.writeString(root.resolve(".flowconfig"), "[options]\n");
    Path file = Files.writeString(root.resolve("a.js"), "// @flow\nconst count = 1;\n");

    Project project = ProjectManager.getInstance().openProject(root);
    // The executable path given is the installed package folder under node_modules.
    FlowJSSettings settings = new FlowJSSettings.Builder().setFlowExecutablePath(dir.resolve("node_modules/flow-bin").toString()).build();
    FlowJSSettingsManager.getInstance(project).setRawSettings(settings);
    VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByIoFile(file.toFile());
    // The first variable in the file is the declaration of count.
    JSVariable count = PsiTreeUtil.findChildOfType(PsiManager.getInstance(project).findFile(virtualFile), JSVariable.class);
    FlowJSServerService service = (FlowJSServerService)provider(project).getService(virtualFile);
    try {
      // the first questions start the server; Flow answers once its server is up
      String type = service.getTypeOfElement(count);
      // Polls up to 60 more times, one second apart, giving the server about a minute to come up;
      // null means no answer yet.
      for (int i = 0; i < 60 && type == null; i++) {
        Thread.sleep(1000);
        type = service.getTypeOfElement(count);
      }
      assertEquals("number", type);
    }
    finally {
      // Cleanup runs even when the assertion fails: first the process the service started, then
      // 'stop' through the same executable, waited on for up to 60 seconds.
      service.terminateStartedProcess(false);
      GeneralCommandLine stop = settings.getFlowExecutable().createCommandLine(project);
      stop.addParameter("stop");
      stop.createProcess().waitFor(60, TimeUnit.SECONDS);
    }
  }
}
