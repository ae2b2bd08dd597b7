/*
 * Reads the text of a package.json file into an immutable snapshot of selected properties. doParse
 * walks the top-level keys with a lenient Gson JsonReader and hands each key to a reader-level
 * custom parser, a plain string parser or the dependency reader, collecting results in a mutable
 * Holder. The private constructor copies the Holder into final fields, flattens dependencies into
 * one name-keyed map with a set of scopes, and rewrites an unnamed bin entry under the package
 * name. Accessors such as getTypings, getJsNextMain and getDefaultMain combine these fields in
 * fixed priority orders. When the text is empty, cannot be loaded or fails to parse, parse logs
 * the failure and returns an instance built from an empty Holder.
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
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitutionImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairConsumer;
import com.intellij.util.SmartList;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents most important properties of {@code package.json} file.
 *
 * To get the instance use {@link PackageJsonUtil#getOrCreateData(VirtualFile)}.
 */
public final class PackageJsonData {

  /**
   * Used only for info-level messages about package.json content that could not be parsed.
   */
  private static final Logger LOG = Logger.getInstance(PackageJsonData.class);

  private static final String DESCRIPTION = "description";
  private static final String JSNEXT_MAIN = "jsnext:main";
  private static final String ESNEXT = "esnext";
  private static final String MODULE = "module";
  private static final String ES2015 = "es2015";
  private static final String MAIN = "main";
  private static final String WEB_TYPES = "web-types";

  /**
   * Handles keys whose value is read by JsonUtil.nextStringOrSkip, so a value may arrive as null.
   * Both "types" and "typings" write myTypings, so whichever appears later in the file wins. The
   * four alternate entry-point keys go into one shared map that getJsNextMain reads.
   */
  private static final Map<String, PairConsumer<Holder, String>> ourParsers = ContainerUtil.<String, PairConsumer<Holder, String>>immutableMapBuilder()
    .put("name", (holder, value1) -> holder.myName = value1)
    .put(MAIN, (holder, value1) -> holder.myMain = value1)
    .put(DESCRIPTION, (holder, value1) -> holder.myDescription = value1)
    .put("version", (holder, value1) -> holder.myVersion = value1)
    .put("types", (holder, value1) -> holder.myTypings = value1)
    .put("typings", (holder, value1) -> holder.myTypings = value1)
    .put(WEB_TYPES, (holder, value1) -> holder.myWebTypes = value1)
    .put(JSNEXT_MAIN, (holder, value1) -> holder.myAdditionalMainProperties.put(JSNEXT_MAIN, value1))
    .put(MODULE, (holder, value1) -> holder.myAdditionalMainProperties.put(MODULE, value1))
    .put(ES2015, (holder, value1) -> holder.myAdditionalMainProperties.put(ES2015, value1))
    .put("tsconfig", (holder, value1) -> holder.myTsConfig = value1)
    .build();

  /**
   * Each of these parsers receives the reader positioned at the value and must consume exactly one
   * value. doParse reads the next property name straight afterwards, so a parser that reads too
   * much or too little would misalign the stream.
   */
  private static final Map<String, ThrowablePairConsumer<Holder, JsonReader, IOException>> ourCustomParsers =
    ContainerUtil.<String, ThrowablePairConsumer<Holder, JsonReader, IOException>>newHashMap(Pair.create("bin", (holder, value) -> {
      // Object form of bin maps each command name to a script path. Pairs whose value is not a
      // string are dropped.
      if (value.peek() == JsonToken.BEGIN_OBJECT) {
        value.beginObject();
        HashMap<String, String> binMap = new HashMap<>(1);
        while (value.hasNext()) {
          final String name = value.nextName();
          final String nameValue = JsonUtil.nextStringOrSkip(value);
          if (name != null && nameValue != null) {
            binMap.put(name, nameValue);
          }
        }
        // The map is stored before endObject. A failure there still propagates to parse, which
        // then discards the whole Holder.
        holder.myBinMap = binMap;
        value.endObject();
      }
      else {
        // String form of bin has no command name, so it is stored under a null key.
        // fixBinaryNameMap later replaces that key with the package name. For example, name "foo"
        // with "bin": "cli.js" becomes {foo=cli.js}.
        holder.myBinMap = Collections.singletonMap(null, JsonUtil.nextStringOrSkip(value));
      }
    }), Pair.create("workspaces", (holder, value) -> holder.myWorkspaces = parseWorkspaces(value)), Pair.create(ESNEXT, (holder, value) -> {
      // esnext may be a plain path or an object whose "main" child is the path. A missing child
      // yields null, and getJsNextMain then falls through to "module".
      JsonToken token = value.peek();

      String main;
      if (token == JsonToken.BEGIN_OBJECT) {
        main = JsonUtil.getChildAsString(value, MAIN, null);
      }
      else {
        main = JsonUtil.nextStringOrSkip(value);
      }
      holder.myAdditionalMainProperties.put(ESNEXT, main);
    }), Pair.create("typesVersions", (holder, value) -> holder.myTypingsVersionMappings = parseTypingsVersionMappings(value)));

  private final VirtualFile myFile;
  private final String myName;
  private final String myMain;
  private final String myTypings;
  private final String myDescription;
  private final Map<String, String> myBinMap;
  private final SemVer myVersion;
  private final Map<String, PackageJsonDependencyEntry> myDependencyMap;
  private final Map<String, String> myAdditionalMainProperties;
  private final Set<String> myScopes;
  private final Set<String> myTopLevelProperties;
  private final List<String> myWorkspaces;
  private final String myTsConfig;
  private final String myWebTypes;

  /**
   * Keyed by typesVersions range strings in file order, because LinkedHashMap keeps the order of
   * insertion.
   */
  private final @NotNull Map<String, List<JSModulePathSubstitution> > myTypingsVersionMappings;

  @NotNull
  private static Map<String, List<JSModulePathSubstitution>> parseTypingsVersionMappings(@NotNull JsonReader value) {
    // parseReader consumes the whole value from the shared stream, whatever its shape, which keeps
    // doParse aligned.
    final JsonElement versionMappingsElement = JsonParser.parseReader(value);
    if (!(versionMappingsElement instanceof JsonObject)) {
      return Collections.emptyMap();
    }
    LinkedHashMap<String, List<JSModulePathSubstitution>> resultMap = new LinkedHashMap<>();
    for (Map.Entry<String, JsonElement> entry : ((JsonObject)versionMappingsElement).entrySet()) {
      String versionRange = entry.getKey();
      // Empty range keys, non-object values and empty objects are skipped, so no range is ever
      // mapped to an empty list.
      if (StringUtil.isEmpty(versionRange)) continue;
      JsonElement mappingsElement = entry.getValue();
      if (!(mappingsElement instanceof JsonObject)) continue;
      if (((JsonObject)mappingsElement).entrySet().isEmpty()) continue;

      SmartList<JSModulePathSubstitution> mappingsList = new SmartList<>();

      for (Map.Entry<String, JsonElement> typingsEntry : ((JsonObject)mappingsElement).entrySet()) {
        String fileMask = typingsEntry.getKey();
        if (StringUtil.isEmpty(fileMask)) continue;
        final JsonElement pathMappingsElement = typingsEntry.getValue();
        List<String> mappedPaths = JsonUtil.getAsStringList(pathMappingsElement);
        if (mappedPaths.isEmpty()) {
          final String singlePathMapping = JsonUtil.getString(pathMappingsElement);
          if (singlePathMapping != null) {
            mappedPaths = Collections.singletonList(singlePathMapping);
          }
        }
        mappingsList.add(new JSModulePathSubstitutionImpl(fileMask, mappedPaths));
      }
      resultMap.put(versionRange, mappingsList);
    }
    return resultMap;
  }

  @NotNull
  private static List<String> parseWorkspaces(@NotNull JsonReader reader) {
    List<String> workspaces = null;
    JsonElement workspacesElement = JsonParser.parseReader(reader);
    if (workspacesElement instanceof JsonObject) {
      workspaces = JsonUtil.getChildAsStringList((JsonObject)workspacesElement, "packages");
    }
    else if (workspacesElement instanceof JsonArray) {
      workspaces = JsonUtil.getAsStringList(workspacesElement);
    }
    return ContainerUtil.notNullize(workspaces);
  }

  /**
   * Copies the parsed Holder. The dependency map and scope set are built here and not during
   * streaming.
   */
  private PackageJsonData(@NotNull VirtualFile packageJsonFile, @NotNull Holder holder) {
    this.myFile = packageJsonFile;
    this.myName = holder.myName;
    this.myMain = holder.myMain;
    this.myAdditionalMainProperties = holder.myAdditionalMainProperties;
    this.myDescription = holder.myDescription;
    this.myTypings = holder.myTypings;
    this.myTopLevelProperties = holder.myTopLevelProperties;
    // Relies on myName having been assigned on the line before, since an unnamed bin entry takes
    // the package name.
    this.myBinMap = fixBinaryNameMap(holder.myBinMap, this.myName);
    this.myTsConfig = holder.myTsConfig;
    // A missing version is passed as an empty string, so the parser is never handed null.
    this.myVersion = SemVer.parseFromText(StringUtil.notNullize(holder.myVersion));
    this.myWebTypes = holder.myWebTypes;
    this.myWorkspaces = ImmutableList.copyOf(holder.myWorkspaces);

    // Flattens all dependency types into one map keyed by package name. When doParse filled the
    // Holder it is an EnumMap, which iterates in enum declaration order. A name listed under
    // several types therefore keeps the entry of the type declared last.
    Map<String, PackageJsonDependencyEntry> mapBuilderDependencyMap = new HashMap<>();
    final Set<String> scopesBuilder = new HashSet<>();
    for (Map.Entry<PackageJsonDependency, List<PackageJsonDependencyEntry>> entry : holder.myDependenciesByType.entrySet()) {
      for (PackageJsonDependencyEntry e : entry.getValue()) {
        String name = e.getName();
        mapBuilderDependencyMap.put(name, e);
        // Only names for which NodeModuleSearchUtil reports a scope add to the set. A null result
        // means the name has no scope.
        addScope(name, scopesBuilder);
      }
    }
    // Both collections are immutable copies, so later mutation of the builders cannot leak into
    // this instance.
    this.myScopes = ImmutableSet.copyOf(scopesBuilder);
    this.myDependencyMap = ImmutableMap.copyOf(mapBuilderDependencyMap);
    myTypingsVersionMappings = holder.myTypingsVersionMappings;
  }

  @NotNull
  private static Map<String, String> fixBinaryNameMap(@NotNull Map<String, String> binaryNameToPathMap, @Nullable String name) {
    // Only a map with exactly one entry whose key is null is rewritten; every other map is copied
    // unchanged. If the package has no name, the key stays null.
    if (binaryNameToPathMap.size() == 1) {
      Map.Entry<String, String> entry = binaryNameToPathMap.entrySet().iterator().next();
      if (entry.getKey() == null) {
        return Collections.singletonMap(name, entry.getValue());
      }
    }
    return ImmutableMap.copyOf(binaryNameToPathMap);
  }

  private static void addScope(@NotNull String dependencyName, @NotNull Set<String> scopes) {
    String scope = NodeModuleSearchUtil.getScopeByPackageName(dependencyName);
    if (scope != null) {
      scopes.add(scope);
    }
  }

  /**
   * Looks the scope up in the set computed once in the constructor, so no dependency names are
   * scanned per call.
   */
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

  @Nullable
  public String getJsNextMain() {
    // Priority order is esnext, module, es2015, then jsnext:main. The first two are returned
    // whenever they are non-null, even if blank, while the last two must contain non-space text.
    // For example, "module": "" is returned as "" and es2015 is never consulted.
    String esNext = myAdditionalMainProperties.get(ESNEXT);
    if (esNext != null) {
      return esNext;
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
    if (!StringUtil.isEmptyOrSpaces(jsNext)) {
      return jsNext;
    }
    return null;
  }

  public @NotNull Map<String, List<JSModulePathSubstitution>> getTypingsVersionMappings() {
    return myTypingsVersionMappings;
  }

  public Set<String> getTopLevelProperties() {
    return myTopLevelProperties;
  }

  @NotNull
  public Collection<String> getAdditionalMains() {
    // Returns the live values view of the shared map, in the map's iteration order.
    return myAdditionalMainProperties.values();
  }

  /**
   * Determines {@code package.json} itself declares {@code typings}
   *
   * @return {@code true} iff {@code typings} is declared
   */
  public boolean hasTypingsProperty() {
    // Looks only at the declared types/typings value and never checks the file system.
    return !StringUtil.isEmptyOrSpaces(myTypings);
  }

  /**
   * Checks, heuristically, whether there are *.d.ts files among package's files
   *
   * @return {@code true} iff the package provides typings
   */
  public boolean hasTypings() {
    // May touch the file system, because getTypings can look for a .d.ts file next to the entry
    // point.
    return !StringUtil.isEmptyOrSpaces(getTypings());
  }

  /**
   * @return the path to *.d.ts, relative to {@code package.json} file,
   * or {@code null} iff {@code package.json} does not declare {@code typings} property and no *.d.ts file exists nearby {@code main} or the default entry point
   */
  @Nullable
  public String getTypings() {
    // A declared types/typings value is returned as written, without checking that the file
    // exists.
    if (!StringUtil.isEmptyOrSpaces(myTypings)) {
      return myTypings;
    }
    // check for default
    String mainFileName = getMain();
    // Falls back to "index" when main is absent. Only a trailing ".js" is stripped: "lib/app.js"
    // becomes "lib/app.d.ts", while "lib/app.mjs" becomes "lib/app.mjs.d.ts".
    mainFileName = ObjectUtils.notNull(mainFileName, "index");
    mainFileName = StringUtil.trimEnd(mainFileName, ".js");
    String trimmed = mainFileName + ".d.ts";
    // The candidate is resolved against the directory containing package.json and is returned
    // relative to it.
    return myFile.getParent().findFileByRelativePath(trimmed) != null ? trimmed : null;
  }

  @Nullable
  public String getDefaultMain() {
    // Typings come first, then the alternate module entry point, then main. The first two must be
    // non-blank to be chosen.
    String typings = getTypings();
    if (!StringUtil.isEmptyOrSpaces(typings)) {
      return typings;
    }

    String additionalMain = getJsNextMain();
    if (!StringUtil.isEmptyOrSpaces(additionalMain)) {
      return additionalMain;
    }

    return myMain;
  }

  /**
   * @deprecated. Use {@link #getBinPath(String)}
   */
  @Deprecated
  @Nullable
  public String getBinPath() {
    // Delegates to the lookup by name, using the package's own name, and returns null when the
    // package is unnamed.
    return myName != null ? getBinPath(myName) : null;
  }

  @NotNull
  public Map<String, String> getBinaryNameToPathMap() {
    return myBinMap;
  }

  @Nullable
  public String getBinPath(@NotNull String executableName) {
    String path = null;
    // When the requested name equals the package name, the null-key entry is tried first. If that
    // gives nothing, the map is looked up by the executable name itself.
    if (Objects.equals(myName, executableName)) {
      path = myBinMap.get(null);
    }
    return path != null ? path : myBinMap.get(executableName);
  }

  @Nullable
  public SemVer getVersion() {
    return myVersion;
  }

  @Nullable
  public String getWebTypes() {
    return myWebTypes;
  }

  public boolean isDependencyOfAnyType(@NotNull String name) {
    // The check covers every dependency type, because they were merged into one map.
    return myDependencyMap.containsKey(name);
  }

  public boolean containsOneOfDependencyOfAnyType(String @NotNull ... names) {
    for (String name : names) {
      if (myDependencyMap.containsKey(name)) {
        return true;
      }
    }
    return false;
  }

  public boolean isDependencyOfAnyTypeExcludeDev(@NotNull String name) {
    PackageJsonDependencyEntry entry = myDependencyMap.get(name);
    // The check sees only the single entry kept per name, so a package listed under several types
    // is judged by the entry that won the merge in the constructor.
    return  entry != null && entry.getDependencyType() != PackageJsonDependency.devDependencies;
  }

  @NotNull
  public Set<String> getAllDependencies() {
    // Returns the key view of the immutable map, so the set cannot be modified.
    return myDependencyMap.keySet();
  }

  @NotNull
  public Map<String, PackageJsonDependencyEntry> getAllDependencyEntries() {
    return myDependencyMap;
  }

  @NotNull
  public List<String> getWorkspaces() {
    return myWorkspaces;
  }

  @Override
  public String toString() {
    // Lists only dependency names, which keeps log output short.
    return myDependencyMap.keySet().toString();
  }

  /**
   * @return package.json properties, computed with the given project as the preferred one
   */
  @NotNull
  public static PackageJsonData getOrCreateWithPreferredProject(@NotNull Project project, @NotNull VirtualFile packageJson) {
    // The lookup runs with the given project preferred by ProjectLocator for this file.
    return ProjectLocator.computeWithPreferredProject(packageJson, project, () -> getOrCreate(packageJson));
  }

  /**
   * @return package.json properties provided by {@link PackageJsonUtil#getOrCreateData(VirtualFile)}
   */
  @NotNull
  public static PackageJsonData getOrCreate(@NotNull VirtualFile packageJsonFile) {
    // Delegates to PackageJsonUtil, the entry point named in the class documentation.
    return PackageJsonUtil.getOrCreateData(packageJsonFile);
  }

  @ApiStatus.Internal
  @NotNull
  public static PackageJsonData parse(@NotNull VirtualFile packageJsonFile, @Nullable Document packageJsonDocument) {
    // A document given by the caller takes precedence over the file content on disk.
    CharSequence text = loadText(packageJsonFile, packageJsonDocument);
    // Empty or unloadable text skips parsing entirely and falls through to the empty result.
    if (!StringUtil.isEmpty(text)) {
      try {
        final Holder holder = doParse(packageJsonFile, text);
        return new PackageJsonData(packageJsonFile, holder);
      }
      catch (Exception e) {
        // Any exception, including a malformed top level or malformed JSON, is logged with its
        // message, and parsing continues to the empty result.
        LOG.info("Failed to parse " + packageJsonFile.getPath() + ": " + e.getMessage());
      }
    }
    return new PackageJsonData(packageJsonFile, new Holder());
  }

  @Nullable
  private static CharSequence loadText(@NotNull VirtualFile packageJsonFile, @Nullable Document packageJsonDocument) {
    // The editor document supplies in-memory text, which may include changes not yet saved to
    // disk.
    if (packageJsonDocument != null) {
      return packageJsonDocument.getCharsSequence();
    }
    try {
      return VfsUtilCore.loadText(packageJsonFile);
    }
    catch (IOException ignore) {
      return null;
    }
  }

  @NotNull
  private static Holder doParse(@NotNull VirtualFile packageJson, @NotNull CharSequence text) throws IOException {
    JsonReader reader = new JsonReader(new CharSequenceReader(text));
    // Lenient mode lets the reader accept JSON that is not strictly valid instead of failing at
    // the first deviation.
    reader.setLenient(true);
    // Any top-level value that is not an object is reported as an IOException, which parse catches
    // and logs.
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      throw new IOException("Top level element should be object");
    }
    reader.beginObject();
    final Holder holder = new Holder();
    Map<PackageJsonDependency, List<PackageJsonDependencyEntry>> dependenciesByType = new EnumMap<>(PackageJsonDependency.class);
    while (reader.hasNext()) {
      final String key = reader.nextName();
      // Every top-level key is recorded, including keys that are skipped or fail to parse.
      holder.myTopLevelProperties.add(key);
      // Custom parsers are tried before string parsers. As shown, no key appears in both maps, so
      // the order only makes the dispatch explicit.
      if (ourCustomParsers.containsKey(key)) {
        ourCustomParsers.get(key).consume(holder, reader);
      }
      else if (ourParsers.containsKey(key)) {
        final String value = JsonUtil.nextStringOrSkip(reader);
        ourParsers.get(key).consume(holder, value);
      }
      else {
        // Keys that are not handled and are not a dependency type have their value skipped, so the
        // next nextName call stays aligned.
        final PackageJsonDependency dependency = PackageJsonDependency.findDependencyByName(key);
        if (dependency != null) {
          List<PackageJsonDependencyEntry> dependencies = readPackages(reader, packageJson, dependency);
          // If the same dependency-type key appears twice, the later list replaces the earlier
          // one.
          dependenciesByType.put(dependency, dependencies);
        }
        else {
          reader.skipValue();
        }
      }
    }
    // Assigned only after the loop, so a Holder that fails part-way through is never observed with
    // partial dependencies.
    holder.myDependenciesByType = dependenciesByType;
    reader.endObject();
    return holder;
  }

  @NotNull
  private static List<PackageJsonDependencyEntry> readPackages(@NotNull JsonReader reader,
                                                               @NotNull VirtualFile packageJson,
                                                               @NotNull PackageJsonDependency dependencyType) throws IOException {
    // A dependency section that is not an object is logged and skipped, giving an empty list, and
    // the remaining keys are still parsed.
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      LOG.info("Failed to parse '" + dependencyType + "' of " + packageJson.getPath() + ": expected " + JsonToken.BEGIN_OBJECT
               + ", actual " + reader.peek());
      reader.skipValue();
      return Collections.emptyList();
    }
    reader.beginObject();
    List<PackageJsonDependencyEntry> packages = new ArrayList<>();
    while (reader.hasNext()) {
      final String name = reader.nextName();
      final String version = JsonUtil.nextStringOrSkip(reader);
      // Entries whose version is not a string are dropped, so every stored entry has a non-null
      // name and version.
      if (name != null && version != null) {
        packages.add(new PackageJsonDependencyEntry(name, version, dependencyType));
      }
    }
    reader.endObject();
    return packages;
  }

  /**
   * An immutable record of one dependency: its package name, the version range as written, and the
   * section it came from.
   */
  public static class PackageJsonDependencyEntry {

    @NotNull
    private final String myName;

    @NotNull
    private final String myVersionRange;

    @NotNull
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
   * A mutable accumulator filled by doParse. Its defaults stand for "absent", so an empty Holder
   * yields an instance with empty collections and null strings.
   */
  private static class Holder {
    private String myName;
    private String myMain;
    private final Map<String, String> myAdditionalMainProperties = new HashMap<>();
    private String myDescription;
    private String myTypings;
    private String myVersion;
    private Map<String, String> myBinMap = Collections.emptyMap();
    private String myWebTypes;
    private String myTsConfig;
    private Map<PackageJsonDependency, List<PackageJsonDependencyEntry>> myDependenciesByType = Collections.emptyMap();
    private final Set<String> myTopLevelProperties = new HashSet<>();
    private List<String> myWorkspaces = ImmutableList.of();
    private @NotNull Map<String, List<JSModulePathSubstitution>> myTypingsVersionMappings = Collections.emptyMap();
  }
}
