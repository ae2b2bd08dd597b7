/*
 * Reads a package.json file into a PackageJsonData holding its name, entry points, typings, bin
 * map, version, dependency sections, workspaces and top-level keys. parse loads the text from the
 * given Document if there is one, otherwise from disk. doParse then walks the top-level object
 * with a lenient Gson JsonReader and fills a mutable Holder. Each key goes to a token-level custom
 * parser, a string parser or a dependency-section reader, or is skipped. The private constructor
 * turns the Holder into final fields, deriving the version, the dependency scopes and name-keyed
 * dependency maps. Unreadable or malformed content is logged and yields empty data instead of an
 * exception.
 */
package com.intellij.javascript.nodejs;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PairConsumer;
import com.intellij.util.ThrowablePairConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharSequenceReader;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonData {
  private static final Logger LOG = Logger.getInstance(PackageJsonData.class);
  private static final String DESCRIPTION = "description";
  private static final String JSNEXT_MAIN = "jsnext:main";
  private static final String ESNEXT = "esnext";
  private static final String MODULE = "module";
  private static final String ES2015 = "es2015";
  private static final String MAIN = "main";
  private static final String WEB_TYPES = "web-types";
  /**
   * Keys whose value is read as one value through JsonUtil.nextStringOrSkip and stored in the
   * Holder; a repeated key, or both "types" and "typings", overwrites, so the one appearing later
   * in the file wins.
   */
  private static final Map<String, PairConsumer<Holder, String>> ourParsers =
    ContainerUtil.<String, PairConsumer<Holder, String>>immutableMapBuilder()
      .put("name", (holder, value) -> holder.myName = value)
      .put(MAIN, (holder, value) -> holder.myMain = value)
      .put(DESCRIPTION, (holder, value) -> holder.myDescription = value)
      .put("version", (holder, value) -> holder.myVersion = value)
      .put("types", (holder, value) -> holder.myTypings = value)
      .put("typings", (holder, value) -> holder.myTypings = value)
      .put(WEB_TYPES, (holder, value) -> holder.myWebTypes = value)
      .put(JSNEXT_MAIN, (holder, value) -> {
        // Kept under its own key so getJsNextMain can rank jsnext:main below esnext, module and
        // es2015.
        @Nullable String previous = holder.myAdditionalMainProperties.put(JSNEXT_MAIN, value);
      })
      .put(MODULE, (holder, value) -> {
        @Nullable String previous = holder.myAdditionalMainProperties.put(MODULE, value);
      })
      .put(ES2015, (holder, value) -> {
        @Nullable String previous = holder.myAdditionalMainProperties.put(ES2015, value);
      })
      .put("tsconfig", (holder, value) -> holder.myTsConfig = value)
      .put("type", (holder, value) -> holder.myType = value)
      .build();
  /**
   * Keys whose values need their own reading from the reader; doParse checks these before
   * ourParsers, and each consumer must consume exactly one value so the reader stays on the next
   * name.
   */
  private static final Map<String, ThrowablePairConsumer<Holder, JsonReader, IOException>> ourCustomParsers =
    ContainerUtil.newHashMap(
      Pair.create("bin", (holder, reader) -> {
        // Object form maps each executable name to its path; pairs whose name or value comes back
        // null are dropped.
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
          reader.beginObject();
          holder.myBinMap = new HashMap<String, String>(1);
          while (reader.hasNext()) {
            final String name = reader.nextName();
            final String value = JsonUtil.nextStringOrSkip(reader);
            if (name != null && value != null) {
              holder.myBinMap.put(name, value);
            }
          }
          reader.endObject();
        } else {
          // String form has no executable name, so the path is stored under a null key that
          // fixBinaryNameMap later replaces with the package name.
          holder.myBinMap = Collections.singletonMap(null, JsonUtil.nextStringOrSkip(reader));
        }
      }),
      Pair.create("workspaces", (holder, reader) -> {
        holder.myWorkspaces = parseWorkspaces(reader);
      }),
      Pair.create(ESNEXT, (holder, reader) -> {
        String value;
        // The object form of esnext contributes only its "main" child.
        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
          value = JsonUtil.getChildAsString(reader, MAIN, null);
        } else {
          value = JsonUtil.nextStringOrSkip(reader);
        }
        // The value is stored even when null, so getAdditionalMains can include a null while
        // getJsNextMain treats it as absent.
        holder.myAdditionalMainProperties.put(ESNEXT, value);
      }));

  /**
   * Reads the whole workspaces value as a tree: an object contributes its "packages" list, an
   * array is taken as the list itself, and any other form yields an empty list via notNullize.
   */
  @NotNull
  private static List<String> parseWorkspaces(@NotNull JsonReader reader) {
    JsonElement element = new JsonParser().parse(reader);
    List<String> result = null;
    if (element instanceof JsonObject) {
      // object format
      result = JsonUtil.getChildAsStringList((JsonObject)element, "packages");
    }
    else if (element instanceof JsonArray) {
      // array format
      result = JsonUtil.getAsStringList(element);
    }
    return ContainerUtil.notNullize(result);
  }

  private final String myName;
  private final String myMain;
  private final String myTypings;
  private final String myDescription;
  /**
   * Executable name to path; for the string form of "bin" the key is the package name, which may
   * itself be null.
   */
  private final Map<String, String> myBinMap;
  private final SemVer myVersion;
  /**
   * Dependency name to the section it was declared in, one section per name.
   */
  private final Map<String, PackageJsonDependency> myTypeByDependencyNameMap;
  private final Map<String, PackageJsonDependencyEntry> myDependencyEntryMap;
  private final Map<String, String> myAdditionalMainProperties;
  /**
   * Scope parts of dependency names, as returned by NodeModuleSearchUtil, for
   * containsDependencyWithScope.
   */
  private final Set<String> myScopes;
  private final Set<String> myTopLevelProperties;
  private final @NotNull List<String> myWorkspaces;
  private final String myTsConfig;
  private final String myWebTypes;
  private final String myType;
  /**
   * Not final because parse assigns it after construction; the constructor is only reached through
   * parseText, which only parse calls, so every instance gets a file.
   */
  private VirtualFile myPackageJsonFile;

  /**
   * The additional-main map and top-level key set are taken from the holder by reference; the
   * holder is local to parseText and dropped afterwards.
   */
  private PackageJsonData(@NotNull Holder holder) {
    myName = holder.myName;
    myMain = holder.myMain;
    myAdditionalMainProperties = holder.myAdditionalMainProperties;
    myDescription = holder.myDescription;
    myTypings = holder.myTypings;
    myTopLevelProperties = holder.myTopLevelProperties;
    myBinMap = fixBinaryNameMap(holder.myBinMap, myName);
    myTsConfig = holder.myTsConfig;
    // An absent version is passed as an empty string, so SemVer parsing never receives null.
    myVersion = SemVer.parseFromText(StringUtil.notNullize(holder.myVersion));
    myWebTypes = holder.myWebTypes;
    myType = holder.myType;
    Map<String, PackageJsonDependency> typeByDependencyNameMap = new HashMap<String, PackageJsonDependency>();
    Set<String> scopes = new HashSet<String>();
    // EnumMap iterates in the enum's declaration order, so for a name in several sections the
    // later-declared section wins, whatever order the sections had in the file.
    for (Map.Entry<PackageJsonDependency, List<String>> entry : holder.myDependenciesByType.entrySet()) {
      for (String dependencyName : entry.getValue()) {
        typeByDependencyNameMap.put(dependencyName, entry.getKey());
        addScope(dependencyName, scopes);
      }
    }
    myScopes = ImmutableSet.copyOf(scopes);
    myTypeByDependencyNameMap = ImmutableMap.copyOf(typeByDependencyNameMap);
    // As for the types above, a name listed in several sections keeps the entry of the type visited last.
    Map<String, PackageJsonDependencyEntry> dependencyEntryMap = new HashMap<String, PackageJsonDependencyEntry>();
    for (List<PackageJsonDependencyEntry> entries : holder.myDependencyEntriesByType.values()) {
      for (PackageJsonDependencyEntry entry : entries) {
        dependencyEntryMap.put(entry.getName(), entry);
      }
    }
    myDependencyEntryMap = ImmutableMap.copyOf(dependencyEntryMap);
    myWorkspaces = ImmutableList.copyOf(holder.myWorkspaces);
  }

  /**
   * The string form of "bin" leaves one null-keyed entry, which is re-keyed by the package name:
   * name "foo" and "bin": "cli.js" give {foo=cli.js}. Any other map is copied unchanged.
   */
  @NotNull
  private static Map<String, String> fixBinaryNameMap(@NotNull Map<String, String> binaryNameToPathMap, @Nullable String name) {
    if (binaryNameToPathMap.size() == 1) {
      Map.Entry<String, String> entry = binaryNameToPathMap.entrySet().iterator().next();
      if (entry.getKey() == null) {
        return Collections.singletonMap(name, entry.getValue());
      }
    }
    return ImmutableMap.copyOf(binaryNameToPathMap);
  }

  /**
   * Names for which getScopeByPackageName returns null add nothing.
   */
  private static void addScope(@NotNull String dependencyName, @NotNull Set<String> scopes) {
    String scope = NodeModuleSearchUtil.getScopeByPackageName(dependencyName);
    if (scope != null) {
      scopes.add(scope);
    }
  }

  /** Whether the package declares {@code "type": "module"}: its .js files are ES modules. */
  public boolean isModuleType() {
    return "module".equals(myType);
  }

  public boolean containsDependencyWithScope(@NotNull String scope) {
    return myScopes.contains(scope);
  }

  @Nullable
  public String getName() {
    return myName;
  }

  @Nullable
  public String getTsConfig() {
    return myTsConfig;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  @Nullable
  public String getMain() {
    return myMain;
  }

  /**
   * Precedence is esnext, module, es2015, jsnext:main; esnext and module are returned whenever
   * non-null even if blank, while es2015 and jsnext:main are passed over when empty or whitespace.
   * Example: module "" and es2015 "x.js" returns "".
   */
  @Nullable
  public String getJsNextMain() {
    String esnext = myAdditionalMainProperties.get(ESNEXT);
    if (esnext != null) {
      return esnext;
    }
    String module = myAdditionalMainProperties.get(MODULE);
    if (module != null) {
      return module;
    }
    String es2015 = myAdditionalMainProperties.get(ES2015);
    if (!StringUtil.isEmptyOrSpaces(es2015)) {
      return es2015;
    }
    String jsNext = myAdditionalMainProperties.get(JSNEXT_MAIN);
    return !StringUtil.isEmptyOrSpaces(jsNext) ? jsNext : null;
  }

  public Set<String> getTopLevelProperties() {
    return myTopLevelProperties;
  }

  /**
   * Values of whichever of the four alternative entry keys were present, in HashMap order.
   */
  @NotNull
  public Collection<String> getAdditionalMains() {
    return myAdditionalMainProperties.values();
  }

  public boolean hasTypings() {
    return !StringUtil.isEmptyOrSpaces(myTypings);
  }

  /**
   * "typings" -> "jsnext:main" -> "main"
   */
  @Nullable
  public String getDefaultMain() {
    if (!StringUtil.isEmptyOrSpaces(myTypings)) {
      return myTypings;
    }
    String additionalMain = getJsNextMain();
    if (!StringUtil.isEmptyOrSpaces(additionalMain)) {
      return additionalMain;
    }
    return myMain;
  }

  @Deprecated
  @Nullable
  public String getBinPath() {
    // Looks up the executable that shares the package's name; null when the package has no name.
    return myName != null ? getBinPath(myName) : null;
  }

  @NotNull
  public Map<String, String> getBinaryNameToPathMap() {
    return myBinMap;
  }

  @Nullable
  public String getBinPath(@NotNull String executableName) {
    // First tries the null key when the executable is named like the package, then a direct
    // lookup; with name "foo" and "bin": "cli.js", the second lookup on the re-keyed map returns
    // "cli.js".
    String value = Objects.equals(myName, executableName) ? myBinMap.get(null) : null;
    if (value == null) {
      value = myBinMap.get(executableName);
    }
    return value;
  }

  @Nullable
  public SemVer getVersion() {
    return myVersion;
  }

  @NotNull
  public List<String> getWebTypes() {
    // Zero or one element, since only a single string value of "web-types" is read.
    return myWebTypes == null ? Collections.emptyList() : Collections.singletonList(myWebTypes);
  }

  public boolean isDependencyOfAnyType(@NotNull String name) {
    return myTypeByDependencyNameMap.containsKey(name);
  }

  public boolean containsOneOfDependencyOfAnyType(String @NotNull ... names) {
    for (String name : names) {
      if (myTypeByDependencyNameMap.containsKey(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * For a name listed in both dependencies and devDependencies, the answer depends on which
   * section the constructor kept for it.
   */
  public boolean isDependencyOfAnyTypeExcludeDev(@NotNull String name) {
    PackageJsonDependency field = myTypeByDependencyNameMap.get(name);
    return field != null && field != PackageJsonDependency.devDependencies;
  }

  /**
   * Includes names whose version was not a string, which getAllDependencyEntries leaves out.
   */
  @NotNull
  public Set<String> getAllDependencies() {
    return myTypeByDependencyNameMap.keySet();
  }

  /**
   * Each declared dependency by name, with its version range and section.
   */
  @NotNull
  public Map<String, PackageJsonDependencyEntry> getAllDependencyEntries() {
    return myDependencyEntryMap;
  }

  @NotNull
  public List<String> getWorkspaces() {
    return myWorkspaces;
  }

  @Override
  public String toString() {
    // Prints only the dependency names.
    return myTypeByDependencyNameMap.keySet().toString();
  }

  @NotNull
  public static PackageJsonData getOrCreate(@NotNull VirtualFile packageJsonFile) {
    return PackageJsonUtil.getOrCreateData(packageJsonFile);
  }

  @NotNull
  public static PackageJsonData parse(@NotNull VirtualFile packageJsonFile, @Nullable Document packageJsonDocument) {
    PackageJsonData data = parseText(packageJsonFile, packageJsonDocument);
    data.myPackageJsonFile = packageJsonFile;
    return data;
  }

  /** The package.json file the data was read from. */
  @NotNull
  public VirtualFile getPackageJsonFile() {
    return myPackageJsonFile;
  }

  /**
   * Catches any exception from parsing, including malformed JSON and a non-object top level, logs
   * it and falls back to a Holder with only its defaults.
   */
  private static PackageJsonData parseText(@NotNull VirtualFile packageJsonFile, @Nullable Document packageJsonDocument) {
    CharSequence text = loadText(packageJsonFile, packageJsonDocument);
    if (!StringUtil.isEmpty(text)) {
      try {
        final Holder holder = doParse(packageJsonFile, text);
        return new PackageJsonData(holder);
      }
      catch (Exception e) {
        LOG.info("Failed to parse " + packageJsonFile.getPath() + ": " + e.getMessage());
      }
    }
    return new PackageJsonData(new Holder());
  }

  @Nullable
  private static CharSequence loadText(@NotNull VirtualFile packageJsonFile, @Nullable Document packageJsonDocument) {
    // An open Document is preferred so unsaved edits are seen; a disk read error gives null, which
    // is treated like empty text.
    if (packageJsonDocument != null) {
      return packageJsonDocument.getCharsSequence();
    } else {
      try {
        return VfsUtilCore.loadText(packageJsonFile);
      }
      catch (IOException e) {
        return null;
      }
    }
  }

  @NotNull
  private static Holder doParse(@NotNull VirtualFile packageJson, @NotNull CharSequence text) throws IOException {
    final JsonReader reader = new JsonReader(new CharSequenceReader(text));
    // Lenient mode lets the reader accept non-strict JSON such as comments or unquoted names
    // instead of failing.
    reader.setLenient(true);
    // For example, a file whose top level is an array is rejected here and becomes empty data in
    // parseText.
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      throw new IOException("Top level element should be object");
    }
    reader.beginObject();

    Holder holder = new Holder();
    Map<PackageJsonDependency, List<String>> dependenciesByType = new EnumMap<PackageJsonDependency, List<String>>(PackageJsonDependency.class);
    Map<PackageJsonDependency, List<PackageJsonDependencyEntry>> entriesByType = new EnumMap<>(PackageJsonDependency.class);

    while (reader.hasNext()) {
      String key = reader.nextName();
      // Every key is recorded, including ones that are otherwise skipped.
      holder.myTopLevelProperties.add(key);
      if (ourCustomParsers.containsKey(key)) {
        ourCustomParsers.get(key).consume(holder, reader);
      } else {
        if (ourParsers.containsKey(key)) {
          final String value = JsonUtil.nextStringOrSkip(reader);
          ourParsers.get(key).consume(holder, value);
        } else {
          PackageJsonDependency dependencyType = PackageJsonDependency.findDependencyByName(key);
          if (dependencyType != null) {
            List<PackageJsonDependencyEntry> entries = new ArrayList<>();
            List<String> dependencies = readPackages(reader, packageJson, dependencyType, entries);
            // A dependency section repeated in the file replaces the earlier lists of that
            // section.
            dependenciesByType.put(dependencyType, dependencies);
            entriesByType.put(dependencyType, entries);
          }
          else {
            // Skipping the value keeps the reader aligned on the next key.
            reader.skipValue();
          }
        }
      }
    }
    holder.myDependenciesByType = dependenciesByType;
    holder.myDependencyEntriesByType = entriesByType;
    reader.endObject();
    return holder;
  }

  @NotNull
  private static List<String> readPackages(@NotNull JsonReader reader, @NotNull VirtualFile packageJson, @NotNull PackageJsonDependency dependencyType,
                                           @NotNull List<PackageJsonDependencyEntry> entries) throws IOException {
    // A section that is not an object, such as "dependencies": [], is logged, skipped and gives no
    // names.
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      LOG.info("Failed to parse '" + dependencyType + "' of " + packageJson.getPath() + ": expected " + JsonToken.BEGIN_OBJECT + ", actual " + reader.peek());
      reader.skipValue();
      return Collections.emptyList();
    }

    reader.beginObject();
    List<String> packages = new ArrayList<String>();
    while (reader.hasNext()) {
      String key = reader.nextName();
      packages.add(key);
      // Every name is kept; an entry with its version range only when the range is a string.
      String versionRange = JsonUtil.nextStringOrSkip(reader);
      if (versionRange != null) {
        entries.add(new PackageJsonDependencyEntry(key, versionRange, dependencyType));
      }
    }
    reader.endObject();
    return packages;
  }

  /**
   * One declared dependency: its name, its version range string and the section it appeared in,
   * built only by readPackages.
   */
  public static class PackageJsonDependencyEntry {
    private final String myName;
    private final String myVersionRange;
    private final PackageJsonDependency myDependencyType;

    PackageJsonDependencyEntry(@NotNull String name, @NotNull String versionRange, @NotNull PackageJsonDependency dependencyType) {
      myName = name;
      myVersionRange = versionRange;
      myDependencyType = dependencyType;
    }

    @NotNull
    public String getName() {
      return myName;
    }

    @NotNull
    public String getVersionRange() {
      return myVersionRange;
    }

    @NotNull
    public PackageJsonDependency getDependencyType() {
      return myDependencyType;
    }
  }

  /**
   * Mutable accumulator that doParse fills while reading; its collections start empty, so a Holder
   * with nothing parsed still builds valid empty data.
   */
  private static class Holder {
    private String myWebTypes;
    private String myName;
    private final Map<String, String> myAdditionalMainProperties = new HashMap<String, String>();
    private String myMain;
    private String myTypings;
    private String myDescription;
    private Map<String, String> myBinMap = Collections.emptyMap();
    private String myTsConfig;
    private String myType;
    private String myVersion;
    /**
     * Replaced wholesale by doParse at the end of reading rather than filled incrementally.
     */
    private Map<PackageJsonDependency, List<String>> myDependenciesByType = Collections.emptyMap();
    private Map<PackageJsonDependency, List<PackageJsonDependencyEntry>> myDependencyEntriesByType = Collections.emptyMap();
    private final Set<String> myTopLevelProperties = new HashSet<String>();
    private List<String> myWorkspaces = ImmutableList.of();
  }
}
