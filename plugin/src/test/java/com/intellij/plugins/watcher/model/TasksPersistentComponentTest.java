/*
 * Builds file watcher task options in memory, saves them with the component's static and instance
 * methods, and reads them back into a fresh component. The tests check several things: that a save
 * and load round trip keeps the options, enabled flags and suppressed names; how missing or blank
 * values load; lookup by name; that createCopy, equals and hashCode take in the options; and how
 * the file extension setting picks a file type.
 */
package com.intellij.plugins.watcher.model;

import org.junit.jupiter.api.BeforeAll;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.openapi.fileTypes.UnknownFileType;
import com.intellij.openapi.util.Pair;
import com.intellij.plugins.watcher.problems.FwOutputSettings;
import com.intellij.plugins.watcher.util.TaskUtils;
import com.intellij.tools.FilterInfo;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** A project's file watchers: the task options, how they are saved and loaded, and their file type. */
class TasksPersistentComponentTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    // Runs once before any test; fileTypeFromTheExtensionSetting expects js and javascript to
    // resolve to JavaScriptFileType.
    JSFileTypesForTests.register();
  }

  /**
   * Keeps the suppressed task names in a plain field, so saving and loading can be checked without
   * other storage; the setter keeps the very list it is given.
   */
  private static class Component extends TasksPersistentComponent {
    private List<String> mySuppressed = new ArrayList<>();

    @Override
    public @NotNull List<String> getSuppressedTaskNames() {
      return mySuppressed;
    }

    @Override
    public void setSuppressedTaskNames(@NotNull List<String> suppressedTaskNames) {
      mySuppressed = suppressedTaskNames;
    }
  }

  /**
   * Fills many fields, so the round trip and equality checks compare real content; the program
   * path is written with backslashes.
   */
  private static TaskOptions sass() {
    TaskOptions options = new TaskOptions();
    options.setName("SCSS");
    options.setDescription("Compiles .scss files into .css files");
    options.setProgram("C:\\tools\\sass.bat");
    options.setArguments("--no-cache --update $FileName$:$FileNameWithoutExtension$.css");
    options.setWorkingDir("$FileDir$");
    options.setScopeName("Project Files");
    options.setFileExtension("scss");
    options.setOutput("$FileNameWithoutExtension$.css");
    options.setImmediateSync(false);
    options.setExitCodeBehavior(TaskOptions.ExitCodeBehavior.NEVER);
    options.setEnvData(EnvironmentVariablesData.create(Map.of("COMPILE_PARTIAL", "true"), false));
    return options;
  }

  @Test
  void watchersSurviveSaveAndLoad() {
    Component saved = new Component();
    // The first task is enabled and the second disabled, so comparing the task pairs after loading
    // also checks the flags.
    saved.addTask(sass(), true);
    TaskOptions haml = new TaskOptions();
    haml.setName("HAML");
    haml.setArguments("$FileName$");
    saved.addTask(haml, false);
    saved.setSuppressedTaskNames(List.of("Babel", "Less"));

    Component loaded = new Component();
    loaded.loadState(saved.getState());
    assertEquals(saved.getTasks(), loaded.getTasks());
    assertEquals(List.of("Babel", "Less"), loaded.getSuppressedTaskNames());
    TaskOptions sass = loaded.getTasks().get(0).getFirst();
    // The backslashes written in sass() come back as forward slashes after loading.
    assertEquals("C:/tools/sass.bat", sass.getProgram());
    assertEquals(Map.of("COMPILE_PARTIAL", "true"), sass.getEnvData().getEnvs());
    assertEquals(TaskOptions.ExitCodeBehavior.NEVER, sass.getExitCodeBehavior());
  }

  @Test
  void savedStateRules() {
    // a task without an enabled flag loads as disabled; no suppressed names write no attribute
    Element state = TasksPersistentComponent.getElement(List.of(Pair.create(sass(), (Boolean)null)), List.of());
    assertNull(state.getAttributeValue("suppressed-tasks"));
    Component component = new Component();
    component.loadState(state);
    assertEquals(Boolean.FALSE, component.getTasks().get(0).getSecond());
    assertEquals(List.of(), component.getSuppressedTaskNames());

    // A blank attribute value reads as an empty list, not as one blank name; getTaskOptions reads
    // the element without any component.
    state.setAttribute("suppressed-tasks", "  ");
    assertEquals(List.of(), TasksPersistentComponent.getTaskOptions(state).getSuppressedTaskNames());

    // found by name in any case; enabled only by the exact name
    assertNotNull(component.findTaskByName("scss"));
    // The lower-case name differs from SCSS, so the flag stays FALSE until the exact name is used.
    component.setEnabledForTask("scss", true);
    assertEquals(Boolean.FALSE, component.getTasks().get(0).getSecond());
    component.setEnabledForTask("SCSS", true);
    assertEquals(Boolean.TRUE, component.getTasks().get(0).getSecond());
  }

  @Test
  void copiesAndComparesEveryOption() {
    TaskOptions options = sass();
    // The filter array is set so the check below can show that createCopy builds new filter
    // objects rather than sharing them.
    options.setOutputFilters(new FilterInfo[]{new FilterInfo("$FILE_PATH$:$LINE$", "sass", "")});
    TaskOptions copy = options.createCopy();
    assertEquals(options, copy);
    assertEquals(options.hashCode(), copy.hashCode());
    assertNotSame(options.getOutputFilters()[0], copy.getOutputFilters()[0]);
    // Changing one flag on the copy must break equality, so equals takes checkSyntaxErrors into
    // account.
    copy.setCheckSyntaxErrors(false);
    assertNotEquals(options, copy);

    // options never set compare without failing
    assertEquals(new TaskOptions(), new TaskOptions());
    assertNotEquals(new TaskOptions(), options);
  }

  @Test
  void aCopyOfOptionsWithNoProgramEqualsTheOriginal() {
    assertEquals(new TaskOptions(), new TaskOptions().createCopy());
  }

  @Test
  void fileTypeFromTheExtensionSetting() {
    TaskOptions options = new TaskOptions();
    assertSame(UnknownFileType.INSTANCE, options.getFileType());
    // For a list separated by ';' the assertions expect the type of the first entry. So js;jsx
    // gives JavaScript, while ;js, whose first entry is empty, gives UnknownFileType even though
    // js follows.
    options.setFileExtension("js;jsx");
    assertSame(JavaScriptFileType.INSTANCE, options.getFileType());
    // not an extension: a file type's name
    options.setFileExtension("javascript");
    assertSame(JavaScriptFileType.INSTANCE, options.getFileType());
    options.setFileExtension(";js");
    assertSame(UnknownFileType.INSTANCE, options.getFileType());
    // The default extension of the fake any-file type maps back to that same type object.
    options.setFileExtension(TaskUtils.FAKE_ANY_FILE_TYPE.getDefaultExtension());
    assertSame(TaskUtils.FAKE_ANY_FILE_TYPE, options.getFileType());
    // no task type registered for the file type: the default output settings
    assertSame(FwOutputSettings.DEFAULT, options.getOutputSettings());
  }
}
