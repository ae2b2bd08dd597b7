/*
 * Builds a small project in a temporary directory and checks which files the graph cache puts in
 * the graph of its tsconfig.json. The config lists only src/main.js. main.js imports util, util
 * imports consts, and other.js is neither listed nor imported. After the project is opened, the
 * graph is requested by the config's path string, and its node names must be exactly the three
 * files reachable from main.js.
 */
package com.intellij.lang.javascript.config.graph;

import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The registered graph cache over a tsconfig.json of a project on disk: the files it names, found by type, then what they import. */
class JSConfigGraphCacheOnDiskTest {
  @Test
  void theGraphHoldsTheConfigsFilesAndWhatTheyImport(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    // allowJs is set because, in TypeScript config semantics, JavaScript files are not part of the
    // program without it.
    Files.writeString(dir.resolve("tsconfig.json"), "{\"compilerOptions\": {\"allowJs\": true}, \"files\": [\"src/main.js\"]}");
    Path src = Files.createDirectories(dir.resolve("src"));
    Files.writeString(src.resolve("main.js"), "import {twice} from './util';\nconsole.log(twice(2));\n");
    Files.writeString(src.resolve("util.js"), "import {TWO} from './consts';\nexport function twice(n) { return n * TWO; }\n");
    Files.writeString(src.resolve("consts.js"), "export const TWO = 2;\n");
    Files.writeString(src.resolve("other.js"), "export const unused = 0;\n");
    Project project = ProjectManager.getInstance().openProject(dir);

    JSImportGraph graph = JSConfigGraphCache.getService(project).getGraph(dir.resolve("tsconfig.json").toString());
    Set<String> names = new TreeSet<>();
    // Collecting names into a TreeSet makes the check compare content only, so the order in which
    // the graph yields its nodes does not matter.
    for (VirtualFile file : graph.getNodes()) names.add(file.getName());
    assertEquals(Set.of("consts.js", "main.js", "util.js"), names);
  }
}
