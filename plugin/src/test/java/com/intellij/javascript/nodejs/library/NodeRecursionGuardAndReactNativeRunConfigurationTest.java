package com.intellij.javascript.nodejs.library;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.jetbrains.plugins.reactnative.ReactNativeConfigurationType;
import com.jetbrains.plugins.reactnative.ReactNativePlatform;
import com.jetbrains.plugins.reactnative.ReactNativeProcessState;
import com.jetbrains.plugins.reactnative.ReactNativeRunConfiguration;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NodeRecursionGuardAndReactNativeRunConfigurationTest {
  @Test
  void theProjectGuardStopsAFileIndexExtensionFromComputingItselfAgain() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    FileIndexExtensionRecursionGuard guard = FileIndexExtensionRecursionGuard.getInstance(project);
    assertSame(guard, project.getService(FileIndexExtensionRecursionGuard.class));

    String[] inner = new String[2];
    String outer = guard.computeFileIndexExtensionPreventingRecursion(String.class, () -> {
      // The same extension class again, deeper on this thread: prevented, the caller gets null.
      inner[0] = guard.computeFileIndexExtensionPreventingRecursion(String.class, () -> "again");
      // Another extension class is computed as usual.
      inner[1] = guard.computeFileIndexExtensionPreventingRecursion(Integer.class, () -> "other");
      return "roots";
    });

    assertEquals("roots", outer);
    assertNull(inner[0]);
    assertEquals("other", inner[1]);
    // Once the outer computation is over, the class may be computed again.
    assertEquals("later", guard.computeFileIndexExtensionPreventingRecursion(String.class, () -> "later"));
  }

  /** A configuration from the registered React Native configuration type. */
  private static @NotNull ReactNativeRunConfiguration reactNativeConfiguration(@NotNull Project project) {
    ConfigurationFactory factory = ConfigurationTypeUtil.findConfigurationType(ReactNativeConfigurationType.class).getConfigurationFactories()[0];
    return (ReactNativeRunConfiguration)factory.createTemplateConfiguration(project);
  }

  @Test
  void aReactNativeRunConfigurationReadsBackWhatItWrites() throws Exception {
    Project project = ProjectManager.getInstance().getDefaultProject();
    ReactNativeRunConfiguration written = reactNativeConfiguration(project);
    written.setWorkingDirectory("/work/app");
    written.setPlatform(ReactNativePlatform.IOS);
    written.setRunArguments("--simulator \"iPhone 8\"");
    written.setOnlyStartPackager(true);
    written.setBrowserId("chrome-id");
    Element element = new Element("configuration");
    written.writeExternal(element);

    ReactNativeRunConfiguration read = reactNativeConfiguration(project);
    read.readExternal(element);
    assertEquals("/work/app", read.getWorkingDirectory());
    assertEquals("/work/app", read.getEffectiveWorkingDirectory());
    assertSame(ReactNativePlatform.IOS, read.getPlatform());
    assertEquals("--simulator \"iPhone 8\"", read.getRunArguments());
    assertTrue(read.getOnlyStartPackager());
    assertEquals("chrome-id", read.getBrowserId());
    // No browser of that id is configured in this IDE.
    assertNull(read.getBrowser());
    // The host starts the configuration from this state.
    assertSame(read, ((ReactNativeProcessState)read.getState(com.intellij.execution.executors.DefaultRunExecutor.getRunExecutorInstance(), new com.intellij.execution.runners.ExecutionEnvironment(null))).getConfiguration());

    // Empty values are left out: an empty working directory falls back to the project folder, a
    // missing packager tag to false and a missing browser tag clears the browser.
    ReactNativeRunConfiguration defaults = reactNativeConfiguration(project);
    Element empty = new Element("configuration");
    defaults.writeExternal(empty);
    read.readExternal(empty);
    assertEquals("/work/app", read.getWorkingDirectory());
    assertSame(ReactNativePlatform.ANDROID, read.getPlatform());
    assertFalse(read.getOnlyStartPackager());
    assertNull(read.getBrowserId());
    assertEquals(project.getBasePath() == null ? "" : project.getBasePath(), defaults.getEffectiveWorkingDirectory());

    // A platform name that no constant has is rejected.
    Element unknown = new Element("configuration");
    com.intellij.openapi.util.JDOMExternalizerUtil.addElementWithValueAttribute(unknown, "platform", "WINDOWS");
    assertThrows(IllegalArgumentException.class, () -> reactNativeConfiguration(project).readExternal(unknown));
  }
}
