/*
 * Exercises tools that the plug-in descriptor wires up. These are the project and IDE stores of
 * file watcher tasks, with their listener and the settings page that writes to both, and the
 * JSHint config file type. The file also covers a Node console filter that links stack trace lines
 * to files, and the service that reads a package folder's git origin. The tests work on the
 * default project or on application-level services.
 */
package com.intellij.plugins.watcher;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.javascript.nodejs.BaseNodeJSFilter;
import com.intellij.lang.javascript.git4idea.PackageJsonGitService;
import com.intellij.openapi.application.ApplicationManager;
import git4idea.repo.GitRemote;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryManager;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.linter.jshint.config.JSHintConfigFileType;
import com.intellij.plugins.watcher.config.FileWatchersState;
import com.intellij.plugins.watcher.config.WatchersConfigurable;
import com.intellij.plugins.watcher.model.ApplicationTasksOptions;
import com.intellij.plugins.watcher.model.ProjectTasksOptions;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Tools as the descriptor joins them: the file watchers' saved tasks, and the JSHint config file type. */
class ToolsLintTest {
  /**
   * Every task built here runs sass on scss files; only the name and the immediate-sync flag vary,
   * and those two are what the project store's flags depend on.
   */
  private static TaskOptions task(String name, boolean immediateSync) {
    TaskOptions options = new TaskOptions();
    options.setName(name);
    options.setProgram("sass");
    options.setFileExtension("scss");
    options.setImmediateSync(immediateSync);
    return options;
  }

  @Test
  void savingTheWatchersOfAProjectTellsWhetherAnyIsEnabledAndRunsOnEveryChange() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    ProjectTasksOptions options = ProjectTasksOptions.getInstance(project);
    List<boolean[]> events = new ArrayList<>();
    // On each change the listener gets whether any task is enabled and whether an enabled task
    // syncs immediately; the tests check only the latest event.
    options.addTaskConfigurationListener((enabled, immediate) -> events.add(new boolean[]{enabled, immediate}));

    TaskOptions onSave = task("SCSS", false);
    TaskOptions immediate = task("Less", true);
    options.setWatchersState(new FileWatchersState(List.of(Pair.create(onSave, true), Pair.create(immediate, false)), List.of("HAML")));
    // SCSS is enabled but does not sync immediately, and Less syncs immediately but is disabled,
    // so the flags are true and false.
    assertArrayEquals(new boolean[]{true, false}, events.get(events.size() - 1));
    assertTrue(options.hasEnabledTasks());
    assertFalse(options.hasEnabledTasksWithImmediateSync());
    assertEquals(List.of("HAML"), options.getWatchersState().getSuppressedTaskNames());
    // containsTask compares more than the name: a Less task that differs only in immediate sync is
    // not found.
    assertTrue(options.containsTask(task("Less", true)));
    assertFalse(options.containsTask(task("Less", false)));

    options.setEnabledForTask("Less", true);
    // Enabling Less adds an enabled task with immediate sync, so both flags become true.
    assertArrayEquals(new boolean[]{true, true}, events.get(events.size() - 1));
    options.setWatchersState(new FileWatchersState(List.of(Pair.create(onSave, false)), List.of()));
    // A state holding only the disabled SCSS task clears both flags.
    assertArrayEquals(new boolean[]{false, false}, events.get(events.size() - 1));
    assertFalse(options.hasEnabledTasks());
  }

  @Test
  void theWatchersPageSavesEditedWatchersToTheProjectAndTheIde() throws Exception {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    WatchersConfigurable page = null;
    // The settings page is found among the project configurable registrations by its id and built
    // by the registry; if several matched, the last one would be kept.
    for (PluginDescriptorRegistry.Registration registration : registry.getExtensions("com.intellij.projectConfigurable")) {
      if ("watcher.settings".equals(registration.attributes.get("id"))) page = (WatchersConfigurable)registry.getInstance(registration);
    }
    assertNotNull(page);
    Project project = ProjectManager.getInstance().getDefaultProject();
    TaskOptions babel = task("Babel", true);
    ProjectTasksOptions.getInstance(project).setWatchersState(new FileWatchersState(List.of(Pair.create(babel, false)), List.of()));
    // createComponent comes before reset, so the page has a panel to fill from the saved state.
    page.createComponent();
    page.reset();
    assertFalse(page.isModified());
    assertFalse(page.getPanel().getState().getTasks().get(0).getSecond());

    // Resetting the panel to Babel enabled and HAML suppressed makes the page differ from the
    // saved state until apply writes it.
    page.getPanel().reset(new FileWatchersState(List.of(Pair.create(babel, true)), List.of("HAML")));
    assertTrue(page.isModified());
    page.apply();
    assertFalse(page.isModified());
    assertTrue(ProjectTasksOptions.getInstance(project).hasEnabledTasksWithImmediateSync());
    assertEquals(List.of("HAML"), ProjectTasksOptions.getInstance(project).getSuppressedTaskNames());
    // apply also writes the task to the IDE-wide store, where a lower-case "babel" finds it
    // because lookup by name ignores case.
    assertNotNull(ApplicationTasksOptions.getInstance().findTaskByName("babel"));
  }

  @Test
  void theIdeKeepsOneWatcherPerNameWhateverItsCase() {
    ApplicationTasksOptions options = ApplicationTasksOptions.getInstance();
    options.setTasks(new ArrayList<>(List.of(Pair.create(task("SCSS", false), true))));
    // scss replaces SCSS in its slot, bringing its new options and its disabled flag, and the new
    // Babel task is added after it, so two tasks remain in that order.
    options.addOrUpdate(List.of(Pair.create(task("scss", true), false), Pair.create(task("Babel", true), true)));
    List<Pair<TaskOptions, Boolean>> tasks = options.getTasks();
    assertEquals(2, tasks.size());
    assertEquals("scss", tasks.get(0).getFirst().getName());
    assertFalse(tasks.get(0).getSecond());
    assertEquals("Babel", tasks.get(1).getFirst().getName());
  }

  @Test
  void jshintConfigFilesAreJshintrcFilesAndJshintJsonOnly() {
    FileTypeRegistry registry = FileTypeRegistry.getInstance();
    for (String name : List.of(".jshintrc", "web.jshintrc", "jshint.json")) {
      // .jshintrc, a name ending in .jshintrc and the exact name jshint.json all map to the JSHint
      // type; each name is also the failure message.
      assertSame(JSHintConfigFileType.INSTANCE, registry.getFileTypeByFileName(name), name);
    }
    assertNotSame(JSHintConfigFileType.INSTANCE, registry.getFileTypeByFileName("package.json"));
    // jshint.json matches only as a whole name: a longer name that ends in it is not a JSHint
    // config.
    assertNotSame(JSHintConfigFileType.INSTANCE, registry.getFileTypeByFileName("my-jshint.json"));
  }

  /** A Node filter that knows one file, /app/server.js. */
  private static BaseNodeJSFilter nodeFilter(boolean onlyBasicPatterns) {
    return new BaseNodeJSFilter(ProjectManager.getInstance().getDefaultProject(), onlyBasicPatterns) {
      @Override
      protected VirtualFile findVirtualFile(@NotNull String fileName) {
        // Only the exact path /app/server.js resolves; any other path gives null, and then the
        // filter returns no result.
        return fileName.equals("/app/server.js") ? new LightVirtualFile("server.js") : null;
      }
    };
  }

  @Test
  void aNodeStackTraceLineLinksToItsFileLineAndColumn() {
    String line = "    at Server.handle (/app/server.js:12:5)";
    // The second argument is the console offset where the line ends, so this line starts at offset
    // 100.
    Filter.Result result = nodeFilter(false).applyFilter(line, 100 + line.length());
    assertNotNull(result);
    OpenFileHyperlinkInfo link = (OpenFileHyperlinkInfo)result.getFirstHyperlinkInfo();
    assertEquals("server.js", link.getVirtualFile().getName());
    // 1-based in the output, 0-based in the link; the link covers "/app/server.js:12:5" in console offsets
    assertEquals(11, link.getLine());
    assertEquals(4, link.getColumn());
    // "/app" is at index 22 and ")" at index 41, so the highlight runs from 122 to 141, covering
    // exactly the file reference.
    assertEquals(100 + line.indexOf("/app"), result.getHighlightStartOffset());
    assertEquals(100 + line.indexOf(")"), result.getHighlightEndOffset());
  }

  @Test
  void aNodeFileReferenceWithoutColumnGetsColumnZeroAndBasicPatternsOnlyTakeBareFrames() {
    Filter.Result result = nodeFilter(false).applyFilter("/app/server.js:7 Unexpected token", 40);
    assertNotNull(result);
    OpenFileHyperlinkInfo link = (OpenFileHyperlinkInfo)result.getFirstHyperlinkInfo();
    assertEquals(6, link.getLine());
    assertEquals(0, link.getColumn());

    assertNull(nodeFilter(true).applyFilter("    at Server.handle (/app/server.js:12:5)", 50));
    assertEquals(2, ((OpenFileHyperlinkInfo)nodeFilter(true).applyFilter("  at /app/server.js:3:9", 30).getFirstHyperlinkInfo()).getLine());
    // A path the filter cannot find gives no result, even though the line has the shape of a
    // frame.
    assertNull(nodeFilter(false).applyFilter("    at Server.handle (/other/file.js:12:5)", 50));
  }

  @Test
  void theGitOriginOfAPackageIsTheFirstUrlOfTheRemoteNamedOrigin() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    VirtualFile inRepo = new LightVirtualFile("web");
    // Origin is the second remote and has two URLs, so the service has to pick origin by name, not
    // by position, and then take its first URL.
    List<GitRemote> remotes = new ArrayList<>(List.of(new GitRemote("upstream", List.of("https://example.org/up.git")),
                                                      new GitRemote("origin", List.of("git@example.org:me/web.git", "https://example.org/me/web.git"))));
    // The lambda returns the same mutable list on every call, so the later removal of origin is
    // seen without registering anything again.
    GitRepository repository = () -> remotes;
    PluginDescriptorRegistry.getInstance().registerServiceInstance(project, GitRepositoryManager.class, new GitRepositoryManager(project) {
      @Override
      public GitRepository getRepositoryForFile(@NotNull VirtualFile file) {
        // The replacement manager answers only for the exact inRepo object; any other folder has
        // no repository.
        return file == inRepo ? repository : null;
      }
    });
    PackageJsonGitService service = ApplicationManager.getApplication().getService(PackageJsonGitService.class);
    assertEquals("git@example.org:me/web.git", service.getDirOriginUrl(project, inRepo));
    assertNull(service.getDirOriginUrl(project, new LightVirtualFile("elsewhere")));
    remotes.remove(1);
    // With origin removed only upstream is left, and its URL is not used, so the result is null.
    assertNull(service.getDirOriginUrl(project, inRepo));
  }
}
