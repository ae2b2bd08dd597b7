/*
 * Lists DefinitelyTyped type packages for a library download table, and fetches each package's
 * definition files only when they are needed. prepareTableModel reads the repository tree JSON
 * from a cache file under the config directory. A cache younger than 30 minutes is reported first
 * and then refreshed; otherwise the tree is downloaded before it is parsed. parseTypes streams
 * that JSON and keeps only direct subdirectories of types/. Each one becomes a
 * LazyDefinitelyTypedFileSetDescription, which lists its files through the contents endpoint on
 * the first getFiles call and drops versioned duplicates of unversioned file names.
 */
package com.intellij.lang.javascript.library.download;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.download.DownloadableFileDescription;
import com.intellij.util.download.DownloadableFileSetVersions;
import com.intellij.util.download.impl.DownloadableFileDescriptionImpl;
import com.intellij.util.io.HttpRequests;
import com.intellij.webcore.libraries.LangScriptingContextProvider;
import com.intellij.webcore.libraries.ui.download.DownloadableFileSetDescriptionWithUrl;
import com.intellij.webcore.libraries.ui.download.DownloadableWebLibrariesSource;
import com.intellij.webcore.util.JsonUtil;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptDefinitionFilesSource extends DownloadableWebLibrariesSource {
  /**
   * The trailing slash lets parseTypeName strip the prefix cleanly, so "types/react" yields
   * "react".
   */
  private static final String TYPES_DIR = "types/";
  private static final String URL_ALL = "https://api.github.com/repos/DefinitelyTyped/DefinitelyTyped/git/trees/master?recursive=1";
  private static final String URL_ITEM = "https://api.github.com/repos/DefinitelyTyped/DefinitelyTyped/contents/types/";
  private static final String FILE_URL = "https://github.com/DefinitelyTyped/DefinitelyTyped/raw/master/types/";
  private static final String D_TS_FILE = "d.ts";
  private static final String D_TSX_FILE = "d.tsx";

  TypeScriptDefinitionFilesSource() { super("TypeScript community stubs", false); }

  @NotNull
  private static File getAllTsStubDescriptionsCacheFile() {
    // The download and both parse paths in prepareTableModel use this same file, so a refresh
    // overwrites what was just read.
    return new File(PathManager.getConfigPath() +
      File.separatorChar + "javascript" +
      File.separatorChar + "all-ts-stub-descriptions-cache.json");
  }

  @Override
  public void prepareTableModel(DownloadableFileSetVersions.FileSetVersionsCallback<DownloadableFileSetDescriptionWithUrl> callback) {
    final File cacheFile = getAllTsStubDescriptionsCacheFile();
    // Treated as fresh only if it exists and was modified within the last 30 minutes; a missing or
    // older file goes straight to the download below.
    if (cacheFile.isFile() && cacheFile.lastModified() > System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30L)) {
      try {
        callback.onSuccess(parseDescriptions(cacheFile));
        try {
          downloadTsStubDescriptionsCacheFile();
        }
        catch (IOException ignored) {
          // The cached data has already been reported, so a failed refresh keeps the current cache.
        }
        return;
      }
      catch (IOException ignored) {
        // An unreadable fresh cache is removed and the code falls through to a new download, so
        // the callback still gets exactly one result.
        FileUtil.delete(cacheFile);
      }
    }
    try {
      downloadTsStubDescriptionsCacheFile();
    }
    catch (IOException e) {
      callback.onError(e.getMessage());
      return;
    }

    try {
      callback.onSuccess(parseDescriptions(cacheFile));
    }
    catch (IOException e) {
      // Deleting the bad file stops the next call from finding a recent file and parsing it again.
      FileUtil.delete(cacheFile);
      callback.onError(e.getMessage());
    }
  }

  @NotNull
  private static List<DownloadableFileSetDescriptionWithUrl> parseDescriptions(@NotNull File tsStubDescriptionsJsonFile) throws IOException {
    // Try-with-resources closes the stream even when parseTypes throws on malformed JSON.
    try (JsonReader jsonReader =
           new JsonReader(new InputStreamReader(new FileInputStream(tsStubDescriptionsJsonFile), StandardCharsets.UTF_8))) {
      return parseTypes(jsonReader);
    }
  }

  private static void downloadTsStubDescriptionsCacheFile() throws IOException {
    final File file = getAllTsStubDescriptionsCacheFile();
    HttpRequests.request(URL_ALL).connect(request -> {
      try {
        // On failure the partial file is deleted, so a truncated download never passes the
        // freshness check in prepareTableModel.
        return request.saveToFile(file, null);
      }
      catch (IOException e) {
        FileUtil.delete(file);
        throw new IOException(HttpRequests.createErrorMessage(e, request, true), e);
      }
    });
  }

  @NotNull
  private static List<DownloadableFileSetDescriptionWithUrl> parseTypes(@NotNull JsonReader jsonReader) throws IOException {
    // Expects a root object; only its "tree" key is read and all other keys are skipped. A
    // non-object root or a non-array tree throws IOException, which prepareTableModel turns into a
    // deleted cache and an error callback. An empty tree gives an empty list.
    if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
      List<DownloadableFileSetDescriptionWithUrl> versions = ContainerUtil.newArrayList();
      jsonReader.beginObject();
      while (jsonReader.hasNext()) {
        String name = jsonReader.nextName();
        if ("tree".equals(name)) {
          if (jsonReader.peek() == JsonToken.BEGIN_ARRAY) {
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
              // A null result means the tree entry is not a package directory directly under
              // types/.
              final String typeName = parseTypeName(jsonReader);
              if (typeName != null) {
                versions.add(new LazyDefinitelyTypedFileSetDescription(typeName));
              }
            }
            jsonReader.endArray();
          }
          else {
            throw new IOException("Unable to parse types: tree child is not an array");
          }
        }
        else {
          jsonReader.skipValue();
        }
      }
      jsonReader.endObject();
      return versions;
    }
    else {
      throw new IOException("Unable to parse types: root element is not an object");
    }
  }

  @Nullable
  private static String parseTypeName(@NotNull JsonReader jsonReader) throws IOException {
    Map<String, String> map = JsonUtil.getTopLevelStringValues(jsonReader, ContainerUtil.newHashSet("path", "type"));
    String path = map.get("path");
    String type = map.get("type");
    // Example: "types/react" with type "tree" gives "react"; "types/react/v15" is rejected for its
    // extra slash; "types/react/index.d.ts" is rejected because its type is not "tree".
    if (path != null && "tree".equals(type) && path.startsWith(TYPES_DIR)) {
      String subPath = path.substring(TYPES_DIR.length());
      if (!subPath.contains("/")) {
        return subPath;
      }
    }
    return null;
  }

  private static class LazyDefinitelyTypedFileSetDescription implements DownloadableFileSetDescriptionWithUrl {
    @NotNull private final String myName;
    /**
     * Nothing is downloaded when the row is created; the first getFiles call runs
     * downloadDescriptions and later calls reuse the stored list.
     */
    private final AtomicNotNullLazyValue<List<DownloadableFileDescription>> myDescriptions = AtomicNotNullLazyValue.createValue(this::downloadDescriptions);

    public LazyDefinitelyTypedFileSetDescription(@NotNull String name) {
      myName = name;
    }

    @Override
    public void downloadLibrary(@NotNull Project project,
                                @NotNull LangScriptingContextProvider provider,
                                @Nullable Component notificationAreaComponent,
                                @Nullable Runnable onLibraryCreated) {
      TypeScriptDefinitionFilesRootsProvider.LibraryCreator.downloadTypesLibrary(project, this, notificationAreaComponent, onLibraryCreated);
    }

    @NotNull
    @Override
    public String getUrl() {
      // For the package "node", this is FILE_URL followed by "node/".
      return FILE_URL + myName + "/";
    }

    @NotNull
    @Override
    public String getName() {
      return myName;
    }

    @NotNull
    @Override
    public String getVersionString() {
      return "@types";
    }

    @NotNull
    private List<DownloadableFileDescription> downloadDescriptions() {
      // Names from the listing are deduplicated first and then mapped to full download URLs.
      Collection<String> urls = filterDuplicateFilesWithVersion(downloadUrlList());
      return ContainerUtil.map(urls, name -> {
        String presentableName = getFileNameWithoutExtension(name);
        String extension = getDefinitionFileExtension(name);
        // Holds because downloadUrlList keeps only names with a definition extension, and the
        // filter only removes names.
        assert extension != null;
        // Example: "index.d.ts" in package "react" gives presentable name "index", extension
        // "d.ts", and URL FILE_URL + "react/index.d.ts".
        return new DownloadableFileDescriptionImpl(FILE_URL + myName + "/" + name, presentableName, extension);
      });
    }

    @Override
    @NotNull
    public List<? extends DownloadableFileDescription> getFiles() {
      return myDescriptions.getValue();
    }

    @NotNull
    private static Collection<String> filterDuplicateFilesWithVersion(Collection<String> list) {
      // Keyed by base name in listing order. If "index.d.ts" and "index.d.tsx" both appear, the
      // later one replaces the earlier value but keeps the first position.
      Map<String, String> names = ContainerUtil.newLinkedHashMap();
      for (String s : list) {
        String nameWithoutExtension = getFileNameWithoutExtension(s);
        if (StringUtil.isEmpty(nameWithoutExtension)) {
          continue;
        }

        names.put(nameWithoutExtension, s);
      }

      Set<String> keys = names.keySet();
      Collection<String> result = ContainerUtil.newArrayList();
      for (Map.Entry<String, String> entry : names.entrySet()) {
        String nameWithoutExtension = entry.getKey();
        // Example: with "jquery" and "jquery-1.8" both present, "jquery-1.8" normalizes to
        // "jquery", which exists, so it is dropped. If "jquery-1.8" is the only one, it is kept.
        String strippedName = getNormalizedName(nameWithoutExtension);
        if (!nameWithoutExtension.equals(strippedName) &&
            keys.contains(strippedName)) {
          continue;
        }
        result.add(entry.getValue());
      }
      return result;
    }

    /**
     * Cuts the name at the first hyphen that is followed by a digit. "foo-bar-2" becomes
     * "foo-bar". A hyphen at index 0 stops the loop at once, so "-2x" is unchanged, and a trailing
     * hyphen, as in "foo-", leaves the name as is.
     */
    private static String getNormalizedName(@NotNull String name) {
      int idx = name.indexOf("-");
      while(idx > 0) {
        int next = idx + 1;
        if (next >= name.length()) {
          break;
        }
        final char c = name.charAt(next);
        if (StringUtil.isDecimalDigit(c)) {
          return name.substring(0, idx);
        }
        idx = name.indexOf("-", next);
      }
      return name;
    }

    private static String getFileNameWithoutExtension(String s) {
      // Applied twice to remove both parts of a two-part extension: "index.d.ts" becomes "index.d"
      // and then "index".
      return FileUtil.getNameWithoutExtension(FileUtil.getNameWithoutExtension(s));
    }

    @NotNull
    private Collection<String> downloadUrlList() {
      final Collection<String> result = ContainerUtil.newArrayList();
      // The processor's return value is ignored; names are collected into result. A response that
      // is not a JSON array leaves the list empty.
      HttpRequests.request(URL_ITEM + myName).connect(new HttpRequests.RequestProcessor<Object>() {
        @Override
        public Object process(@NotNull HttpRequests.Request request) throws IOException {
          JsonParser parser = new JsonParser();
          JsonElement element = parser.parse(request.getReader());
          if (element instanceof JsonArray) {
            for (JsonElement e : (JsonArray)element) {
              if (e.isJsonObject()) {
                final JsonObject jsonObject = e.getAsJsonObject();
                final String name = JsonUtil.getChildAsString(jsonObject, "name");
                final String type = JsonUtil.getChildAsString(jsonObject, "type");
                final String extension = getDefinitionFileExtension(name);
                // Keeps only entries of type "file" whose names end in .d.ts or .d.tsx, so
                // subdirectories and other files are left out.
                if (isFile(type) && extension != null) {
                  result.add(name);
                }
              }
            }
          }
          return null;
        }
      }, null, null);
      return result;
    }
  }

  @Nullable
  private static String getDefinitionFileExtension(@Nullable String fileName) {
    if (fileName == null) return null;
    // The dot is part of the suffix check, so "a.d.tsx" fails this test and matches the next one.
    // The value returned has no leading dot.
    if (fileName.endsWith("." + D_TS_FILE)) return D_TS_FILE;
    if (fileName.endsWith("." + D_TSX_FILE)) return D_TSX_FILE;
    return null;
  }

  private static boolean isFile(@Nullable String typeString) {
    // Compared with the contents listing's "type" field; a null type gives false.
    return "file".equals(typeString);
  }
}
