/*
 * Supplies Node.js core module names and a set of bundled global stub files, both loaded from
 * resources beside this class, and finds or removes project libraries whose framework name is the
 * old core-modules name. Module names are parsed once by the static initializer from a JSON array;
 * a failed read is logged and leaves the set empty. Stub files are resolved to virtual files
 * lazily on the first request and then cached. Listing old libraries needs read access and
 * removing them needs write access; removal drops each file mapping of a library before deleting
 * the library.
 */
package com.intellij.javascript.nodejs.library;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsCoreLibraryUtil {

  private static final Logger LOG = Logger.getInstance(NodeJsCoreLibraryUtil.class);

  /**
   * Computed on the first getValue call, after which the same immutable set is returned; stubs
   * that cannot be found are left out instead of causing a failure.
   */
  private static final AtomicNotNullLazyValue<Set<VirtualFile>> GLOBAL_STUB_FILES = new AtomicNotNullLazyValue<Set<VirtualFile>>() {
    @NotNull
    @Override
    protected Set<VirtualFile> compute() {
      return ImmutableSet.copyOf(listNodeGlobalStubFiles());
    }
  };

  @NotNull
  public static Set<VirtualFile> getNodeGlobalStubFiles() {
    return GLOBAL_STUB_FILES.getValue();
  }

  /**
   * Resource names resolved relative to this class's package; listNodeGlobalStubFiles logs and
   * skips each one it cannot find.
   */
  @SuppressWarnings("SpellCheckingInspection")
  private static final String[] GLOBAL_STUB_NAMES = {
    "node-globals-stub.js",
    "node-buffer-stub.js",
    "node-console-stub.js",
    "node-timers-stub.js",
  };

  @NotNull
  public static List<String> getCoreModuleNames() {
    // Returns a new immutable copy in the set's order, which is the order the names appear in the
    // JSON file with duplicates dropped.
    return ImmutableList.copyOf(CORE_MODULES_NAMES);
  }

  public static boolean isCoreModuleName(@NotNull String moduleName) {
    // Exact, case-sensitive match; if the list failed to load, this returns false for every name.
    return CORE_MODULES_NAMES.contains(moduleName);
  }

  private static final String OLD_NODE_CORE_MODULE_FRAMEWORK_NAME = "Node.js Core Modules";

  private static final String FILE_NAME = "node-core-modules-list.json";
  private static final ImmutableSet<String> CORE_MODULES_NAMES;
  static {
    List<String> result = null;
    try {
      result = parse();
    }
    catch (IOException e) {
      LOG.error("Failed to list core modules", e);
    }
    // An IOException from parse leaves result null, and notNullize turns that into an empty list,
    // so callers see no core modules rather than a null set.
    CORE_MODULES_NAMES = ImmutableSet.copyOf(ContainerUtil.notNullize(result));
  }

  @Nullable
  private static List<String> parse() throws IOException {
    InputStream stream = NodeJsCoreLibraryUtil.class.getResourceAsStream(FILE_NAME);
    if (stream == null) {
      // A missing resource is raised as an IOException so the static initializer logs it the same
      // way as a read failure.
      throw new IOException("NodeJS plugin installation is possibly broken. Cannot find " + FILE_NAME);
    }
    try {
      return doParse(stream);
    }
    finally {
      // Close failures are only logged, so they cannot replace the parse result or an exception
      // already thrown by doParse.
      try {
        stream.close();
      }
      catch (IOException e) {
        LOG.error("Failed to close stream", e);
      }
    }
  }

  @NotNull
  private static List<String> doParse(InputStream stream) throws IOException {
    // The file must hold a top-level JSON array; for example ["fs", 1, "path"] yields [fs, path],
    // since non-string entries are skipped.
    JsonReader reader = new JsonReader(new InputStreamReader(stream, CharsetToolkit.UTF8_CHARSET));
    reader.beginArray();
    List<String> names = ContainerUtil.newArrayList();
    while (reader.hasNext()) {
      if (reader.peek() == JsonToken.STRING) {
        names.add(reader.nextString());
      }
      else {
        // non-string entries are ignored
        reader.skipValue();
      }
    }
    // Confirms the array is closed; nothing after it is read.
    reader.endArray();
    return names;
  }

  @NotNull
  private static List<VirtualFile> listNodeGlobalStubFiles() {
    List<VirtualFile> files = ContainerUtil.newArrayListWithCapacity(GLOBAL_STUB_NAMES.length);
    for (String name : GLOBAL_STUB_NAMES) {
      URL url = NodeJsCoreLibraryUtil.class.getResource(name);
      if (url == null) {
        LOG.error("NodeJS plugin installation is possibly broken. Cannot find " + name);
        continue;
      }

      // Both a null result and a file that is no longer valid are logged and skipped, so the
      // returned list may hold fewer files than there are names.
      VirtualFile file = VfsUtil.findFileByURL(url);
      if (file != null && file.isValid()) {
        files.add(file);
      }
      else {
        LOG.error("NodeJS plugin installation is possibly broken. Cannot find virtual file for " +
                  name + ", url: " + url.toExternalForm());
      }
    }
    return ImmutableList.copyOf(files);
  }

  private static boolean isOldCoreModulesLibrary(@NotNull ScriptingLibraryModel model) {
    ScriptingFrameworkDescriptor descriptor = model.getFrameworkDescriptor();
    // Predefined libraries and libraries without a descriptor never count as old, whatever their
    // framework name.
    if (descriptor == null || model.isPredefined()) {
      return false;
    }

    if (OLD_NODE_CORE_MODULE_FRAMEWORK_NAME.equals(descriptor.getFrameworkName())) {
      return true;
    }

    return false;
  }

  @NotNull
  public static List<ScriptingLibraryModel> listOldLibraries(@NotNull Project project) {
    // Fails unless called with read access, as the library manager is queried.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    List<ScriptingLibraryModel> oldLibraries = ContainerUtil.filter(
      libraryManager.getAllLibraries(),
      new Condition<ScriptingLibraryModel>() {
        @Override
        public boolean value(ScriptingLibraryModel libraryModel) {
          return isOldCoreModulesLibrary(libraryModel);
        }
      }
    );
    return oldLibraries;
  }

  public static boolean removeOldLibraries(@NotNull Project project) {
    // Requires write access because mappings and the library list are changed; this also satisfies
    // the read check inside listOldLibraries.
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    JSLibraryMappings libraryMappings = JSLibraryMappings.getInstance(project);
    List<ScriptingLibraryModel> oldCoreLibraries = listOldLibraries(project);

    if (oldCoreLibraries.isEmpty()) {
      return false;
    }

    for (ScriptingLibraryModel oldLibrary : oldCoreLibraries) {
      LOG.info("Removing old Node.js library: " + oldLibrary.getName());
      // Mappings are looked up by library name and removed before the library itself, so no file
      // stays associated with a removed library's name.
      Collection<VirtualFile> files = libraryMappings.getMappingsByLibraryName(oldLibrary.getName());
      for (VirtualFile file : files) {
        libraryMappings.disassociate(file, oldLibrary.getName());
      }
      libraryManager.removeLibrary(oldLibrary);
    }
    // True means at least one library was removed; false means the project was left unchanged.
    return true;
  }

  private NodeJsCoreLibraryUtil() {
  }
}
