/*
 * Drives the shared NodeLocalVersionsManager through its saved state. interpreter builds a
 * node-interpreter element and find looks one up again by path; both use the system-independent
 * form so they match what the manager stores. The first test loads three entries, reads versions
 * and the list, saves the state and deletes one entry. The second checks which paths are refused
 * as remote, relative or blank. The last test picks the JSON completion helper from the registered
 * JSCompletionHelper extensions and checks which elements it turns into lookup items.
 */
package com.intellij.javascript.nodejs;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.completion.JSCompletionHelper;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.frameworks.json.JsonCompletionHelper;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.text.SemVer;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Node interpreter versions as the descriptor joins them: the application service that caches a version per interpreter path. */
class NodeLocalVersionsManagerTest {
  private static Element interpreter(File file, String version) {
    Element element = new Element("node-interpreter").setAttribute("path", FileUtil.toSystemIndependentName(file.getPath()));
    if (version != null) {
      // Version and last-modified are written together, and only when a version is given. The
      // timestamp is the file's current one, so the manager sees the file as unchanged and keeps
      // the stored version.
      element.setAttribute("version", version).setAttribute("last-modified", String.valueOf(file.lastModified()));
    }
    return element;
  }

  private static Element find(Element state, File file) {
    for (Object o : state.getChildren("node-interpreter")) {
      Element child = (Element)o;
      // Both sides are compared in system-independent form, so separators cannot cause a mismatch.
      if (FileUtil.toSystemIndependentName(file.getPath()).equals(child.getAttributeValue("path"))) return child;
    }
    return null;
  }

  @Test
  void storedVersionsAreServedNewestFirstAndUnknownOnesAreNotWrittenBack(@TempDir Path dir) throws IOException {
    NodeLocalVersionsManager manager = NodeLocalVersionsManager.getInstance();
    assertNotNull(manager);
    File v12 = Files.createFile(dir.resolve("node12")).toFile();
    File v8 = Files.createFile(dir.resolve("node8")).toFile();
    File unknown = Files.createFile(dir.resolve("nodeX")).toFile();
    Element state = new Element("node-interpreters");
    state.addContent(interpreter(v8, "8.9.1"));
    state.addContent(interpreter(unknown, null));
    state.addContent(interpreter(v12, "12.4.0"));
    // Entries are loaded in the order 8.9.1, unknown, 12.4.0, so the listing below proves a sort
    // rather than the load order.
    manager.loadState(state);

    // an unchanged file keeps its stored version
    assertEquals(new SemVer("12.4.0", 12, 4, 0), manager.getVersion(v12));
    // getVersions lists the newest version first and puts the entry without a version last,
    // reported as UNKNOWN_VERSION.
    List<Pair<String, NodeLocalVersionsManager.VersionData>> versions = manager.getVersions();
    assertEquals(3, versions.size());
    assertEquals("12.4.0", versions.get(0).getSecond().getVer().getRawVersion());
    assertEquals("8.9.1", versions.get(1).getSecond().getVer().getRawVersion());
    assertEquals(NodeLocalVersionsManager.UNKNOWN_VERSION, versions.get(2).getSecond().getVer().getRawVersion());

    Element saved = manager.getState();
    assertNotNull(saved);
    assertEquals("8.9.1", find(saved, v8).getAttributeValue("version"));
    // The saved timestamp is the one that was loaded, written back as a decimal string.
    assertEquals(String.valueOf(v8.lastModified()), find(saved, v8).getAttributeValue("last-modified"));
    // the unknown one is saved as a bare path, so it is probed again after the next start
    assertNull(find(saved, unknown).getAttributeValue("version"));
    assertNull(find(saved, unknown).getAttributeValue("last-modified"));

    // Deleting removes the path from both the lookup and the list, so three entries become two.
    manager.deleteInterpreter(v8.getPath());
    assertNull(manager.getVersion(v8));
    assertEquals(2, manager.getVersions().size());
  }

  @Test
  void remoteAndRelativeInterpreterPathsAreNeverTracked() {
    // A URL-style path and a path with doubled backslashes after the scheme both count as remote,
    // while a drive letter followed by a single backslash does not.
    assertTrue(NodeLocalVersionsManager.isRemote("docker://node:18/usr/bin/node"));
    assertTrue(NodeLocalVersionsManager.isRemote("ssh:\\\\host\\node"));
    assertFalse(NodeLocalVersionsManager.isRemote("C:\\node\\node.exe"));
    NodeLocalVersionsManager manager = NodeLocalVersionsManager.getInstance();
    // A remote path is not tracked, so no version is returned for it.
    assertNull(manager.getVersion("sftp://host/usr/bin/node"));
    int before = manager.getVersions().size();
    // A relative path and a blank path are both ignored, and the list size stays the same.
    manager.addInterpreterPath("bin/node");
    manager.addInterpreterPath("   ");
    assertEquals(before, manager.getVersions().size());
  }

  @Test
  void aJsonPropertyThatAJavaScriptReferenceResolvesToBecomesAPrioritizedCompletionItem() {
    JSCompletionHelper helper = JSCompletionHelper.EP_NAME.getExtensionList().stream()
      .filter(h -> h instanceof JsonCompletionHelper).findFirst().orElseThrow();
    JsonProperty property = TestElements.of(JsonProperty.class, Map.of("getName", "version"));
    // the form the completion sink calls, with a priority of the completion's ranking
    LookupElement item = helper.createLookupElement(property, "version", true, JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY);
    assertNotNull(item);
    assertEquals("version", item.getLookupString());
    assertSame(property, item.getObject());
    // anything but a JSON property is left to the other helpers
    assertNull(helper.createLookupElement(TestElements.of(com.intellij.psi.PsiNamedElement.class, Map.of("getName", "version")), "version", true, 3));
    assertNull(helper.createLookupElement(null, "version", false, 3));
  }
}
