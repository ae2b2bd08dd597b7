/*
 * Tests a Protractor run configuration on the default project. Before each test a node script, a
 * protractor package folder and a configuration file are laid out in a temporary folder, and the
 * project's interpreter is swapped for that script. After each test the earlier interpreter is put
 * back, because the default project is shared with other tests. One test covers validation and the
 * XML round trip, the other the command line that ProtractorRunState builds.
 */
package com.intellij.javascript.protractor;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.BaseOSProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A Protractor run configuration: its configuration file kept through the stored XML and checked before the
 * interpreter, and its run as node + the package's bin/protractor + the configuration file.
 */
class ToolsProtractorTest {
  /**
   * The default project is application-wide, so any change made to it outlives this test unless it
   * is undone.
   */
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  /** The factory of the registered Protractor configuration type. */
  private final ConfigurationFactory factory =
    ConfigurationTypeUtil.findConfigurationType(ProtractorConfigurationType.class).getConfigurationFactories()[0];
  /**
   * The interpreter found before setup, possibly null, which restoreTheInterpreter puts back.
   */
  private NodeJsInterpreterRef previousInterpreter;
  private Path node;
  private Path config;
  private Path protractorDir;

  @BeforeEach
  void layOutNodeProtractorAndAConfig(@TempDir Path dir) throws Exception {
    node = Files.createDirectories(dir.resolve("bin")).resolve("node");
    // A shell script that exits with 0; the run test inspects only the command line.
    Files.writeString(node, "#!/bin/sh\nexit 0\n");
    // Makes the script executable; this call throws on file systems without POSIX permissions.
    Files.setPosixFilePermissions(node, PosixFilePermissions.fromString("rwxr-xr-x"));
    protractorDir = dir.resolve("node_modules/protractor");
    // An empty bin/protractor file whose path must appear in the command line.
    Files.writeString(Files.createDirectories(protractorDir.resolve("bin")).resolve("protractor"), "");
    config = Files.writeString(Files.createDirectories(dir.resolve("e2e")).resolve("protractor.conf.js"), "exports.config = {};\n");
    // Saved before it is overwritten, so that restoreTheInterpreter can undo the change.
    previousInterpreter = NodeJsInterpreterManager.getInstance(project).getInterpreterRef();
    NodeJsInterpreterManager.getInstance(project).setInterpreterRef(NodeJsInterpreterRef.create(new NodeJsLocalInterpreter(node.toString())));
  }

  @AfterEach
  void restoreTheInterpreter() {
    NodeJsInterpreterManager.getInstance(project).setInterpreterRef(previousInterpreter);
  }

  @Test
  void theConfigFileIsStoredNamesTheConfigurationAndIsCheckedFirst() throws Exception {
    ProtractorRunConfiguration configuration = (ProtractorRunConfiguration)factory.createTemplateConfiguration(project);
    // A fresh template has no configuration file, and that is reported first.
    RuntimeConfigurationException unspecified = assertThrows(RuntimeConfigurationException.class, configuration::checkConfiguration);
    assertEquals("Unspecified configuration file", unspecified.getMessage());

    configuration.setConfigFile(onDisk(config));
    // The suggested name is the file name of the configuration file.
    assertEquals("protractor.conf.js", configuration.suggestedName());
    Element element = new Element("configuration");
    // Round trip: written into a bare configuration element and read into a second template, the
    // path must come back as the system-dependent form of config.
    configuration.writeExternal(element);
    ProtractorRunConfiguration read = (ProtractorRunConfiguration)factory.createTemplateConfiguration(project);
    read.readExternal(element);
    assertEquals(config.toString(), read.getRunSettings().getConfigFileSystemDependentPath());

    // the file passes, so the next check speaks: no protractor package is found for the project
    RuntimeConfigurationException noPackage = assertThrows(RuntimeConfigurationException.class, read::checkConfiguration);
    assertEquals("Unspecified protractor package", noPackage.getMessage());

    // a relative path is refused even where it would name a file
    read.setRunSettings(read.getRunSettings().toBuilder().setConfigFilePath("e2e/protractor.conf.js").build());
    // With a relative path, checking stops at the file again, before the package check is reached.
    assertEquals("No such configuration file", assertThrows(RuntimeConfigurationException.class, read::checkConfiguration).getMessage());
  }

  @Test
  void theRunStartsBinProtractorOnTheConfigFileWithTheProjectInterpreter() throws Exception {
    ProtractorRunConfiguration configuration = (ProtractorRunConfiguration)factory.createTemplateConfiguration(project);
    configuration.setConfigFile(onDisk(config));
    // The environment supplies the configuration only through a lambda.
    ExecutionEnvironment environment = new ExecutionEnvironment(() -> configuration);
    // The protractor package is passed in directly, so execute builds the process without looking
    // the package up in the project.
    ExecutionResult result = new ProtractorRunState(configuration, environment, new NodePackage(protractorDir.toString()))
      .execute(DefaultRunExecutor.getRunExecutorInstance(), new ProgramRunner() { });
    // Expected: node, then bin/protractor inside the package folder, then the configuration file,
    // joined by single spaces, as in /t/bin/node /t/node_modules/protractor/bin/protractor
    // /t/e2e/protractor.conf.js.
    assertEquals(String.join(" ", node.toString(), protractorDir.resolve("bin/protractor").toString(), config.toString()),
                 ((BaseOSProcessHandler)result.getProcessHandler()).getCommandLine());
  }

  private static VirtualFile onDisk(Path path) {
    // Unlike onDisk in PackageJsonDependenciesVerifierTest, this wrapper answers only its name and
    // its path.
    return new VirtualFile() {
      @Override
      public String getName() {
        return path.getFileName().toString();
      }

      @Override
      public String getPath() {
        return path.toString();
      }
    };
  }
}
