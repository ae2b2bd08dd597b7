/*
 * Builds a JSON file of popular npm packages and their short descriptions. It first saves each
 * page of the npm "most depended upon" listing as a numbered HTML file in a fresh temp directory,
 * then reads those files back in page order and pulls the package list out of the JSON embedded in
 * each page's script tag. The list is capped at MAX_PACKAGE_COUNT, topped up with the explicitly
 * required names (fetched one by one from the npm registry), sorted by name, and written out.
 * PACKAGES_PER_PAGE ties together the download offsets, the page count and the per-page check in
 * parsing.
 */
package com.intellij.javascript.nodejs.packageJson.codeInsight.popularPackages;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.intellij.javascript.nodejs.packageJson.NodePackageBasicInfo;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ObjectUtils;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.HttpRequests;
import com.intellij.util.io.RequestBuilder;
import com.intellij.webcore.util.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PopularPackageListGenerator {
  /**
   * Packages that must be in the output even when they are not on the downloaded pages;
   * ensureRequiredPackages fetches any missing ones separately.
   */
  private static final String[] EXPLICITLY_REQUIRED_PACKAGES = new String[]{
    "svelte",
    "@angular/core",
    "@angular/material",
    "react",
    "@material-ui/core",
    "react-bootstrap",
    "ionic",
    "cordova",
    "vue",
    "vuetify",
    "bootstrap-vue",
    "quasar",
    "ember-cli",
    "react-native",
    "electron",
    "express",
    "gatsby",
    "next",
    "graphql",
    "graphql-relay",
    "apollo-client",
    "jest",
    "enzyme",
    "mocha",
    "karma",
    "protractor",
    "cucumber",
    "ava",
    "eslint",
    "tslint",
    "flow-bin",
    "prettier"
  };

  private static final String MOST_DEPENDED_UPON_PACKAGES_DIR = "most-depended-upon-packages";
  /**
   * Each listing page is expected to hold exactly this many packages; parsedInfos rejects any page
   * that doesn't, and download uses it as the offset step.
   */
  private static final int PACKAGES_PER_PAGE = 36;
  private static final int MAX_PACKAGE_COUNT = 1000;


  /**
   * Downloading must come before parseAll, which reads only the files written to disk. Sorting by
   * name happens last, after the required packages are appended.
   */
  public static void main(String[] args) throws IOException {
    File downloadRoot = download();

    List<NodePackageBasicInfo> infos = parseAll(downloadRoot);
    infos = ensureRequiredPackages(infos);
    writePackages(ContainerUtil.sorted(infos, Comparator.comparing(NodePackageBasicInfo::getName)),
                  new File("popular-node-packages.json"));
  }


  /**
   * Each name already present is removed from the required copy, so only absent names cause
   * registry requests. When nothing is missing, the input list itself is returned unchanged.
   */
  private static List<NodePackageBasicInfo> ensureRequiredPackages(List<NodePackageBasicInfo> infos) {
    ArrayList<String> required = ContainerUtil.newArrayList(EXPLICITLY_REQUIRED_PACKAGES);
    for (NodePackageBasicInfo info : infos) {
      required.remove(info.getName());
    }
    if (required.isEmpty()) {
      return infos;
    }

    ArrayList<NodePackageBasicInfo> result = new ArrayList<>(infos);
    result.addAll(ContainerUtil.map(required, name -> createInfo(name)));
    return result;
  }

  @NotNull
  private static NodePackageBasicInfo createInfo(String name) {
    Ref<String> description = new Ref<>();

    String url = "https://registry.npmjs.org/" + name;

    RequestBuilder requestBuilder = HttpRequests.request(url);
    requestBuilder.connectTimeout(10000);
    requestBuilder.readTimeout(10000);

    try {
      requestBuilder.connect(request -> {
        JsonReader reader = new JsonReader(request.getReader());
        reader.beginObject();
        while (reader.hasNext()) {
          String key = reader.nextName();
          if ("description".equals(key)) {
            description.set(reader.nextString());
            return true;
          }
          reader.skipValue();
        }
        return false;
      });
    }
    catch (Exception e) {
      log("failed to fetch description for " + name);
    }

    return new NodePackageBasicInfo(name, description.get());
  }

  private static File download() throws IOException {
    // Each run gets a new directory, so pages from earlier runs cannot mix into parsing.
    File baseDir = FileUtil.createTempDirectory("popular-node-packages-data", null, false);
    if (!baseDir.isDirectory()) {
      throw new RuntimeException("Not a directory: " + baseDir.getAbsolutePath());
    }

    download("https://www.npmjs.com/browse/depended?offset=%d",
             new File(baseDir, MOST_DEPENDED_UPON_PACKAGES_DIR));
    return baseDir;
  }

  private static void download(@NotNull String urlPrefix, @NotNull File dir) throws IOException {
    log("\n=== Downloading to " + dir.getAbsolutePath() + " ===");

    // enough pages to cover MAX_PACKAGE_COUNT packages
    int count = MAX_PACKAGE_COUNT / PACKAGES_PER_PAGE + 1;
    for (int i = 0; i < count; i++) {
      final int finalInd = i;
      String url = String.format(urlPrefix, i * PACKAGES_PER_PAGE);

      long startNano = System.nanoTime();

      RequestBuilder requestBuilder = HttpRequests.request(url);
      requestBuilder.connectTimeout(10000);
      requestBuilder.readTimeout(10000);

      requestBuilder.tuner(
        new HttpRequests.ConnectionTuner() {
          @Override
          public void tune(@NotNull URLConnection connection) {
            // Every page request carries this fixed Cookie header.
            connection.setRequestProperty("Cookie", "<NPM_SESSION_COOKIE>");
          }
        }
      );

      boolean ok = false;
      int attempts = 0;
      // Retries up to 10 times. An attempt counts only if the page yields packages. parsedInfos
      // throws when the script block is missing or the count isn't 36, and that exception lands in
      // the catch below, so such a page is fetched again.
      while (!ok && attempts < 10) {
        final int finalAttempts = attempts;
        try {
          ok = requestBuilder.connect(request -> {
            String content = request.readString(null);
            HttpURLConnection connection = ObjectUtils.tryCast(request.getConnection(), HttpURLConnection.class);
            int responseCode = Objects.requireNonNull(connection).getResponseCode();
            File file = new File(dir, finalInd + ".html");

            log("Downloaded in %d ms, content: %s, %s, response: %d, attempts: %d, file: %s, ",
                TimeoutUtil.getDurationMillis(startNano), content.length(), url, responseCode, finalAttempts, file.getName());
            // The page is saved before it is validated, so a retry overwrites the same numbered
            // file. If all 10 attempts fail, the last content stays on disk and parse meets it
            // again.
            FileUtil.writeToFile(file, content);
            // One-second pause after each downloaded page, before moving on.
            TimeoutUtil.sleep(1000);

            List<NodePackageBasicInfo> infos = parsedInfos(content);
            return infos.size() > 0;
          });
        }
        catch (IOException | RuntimeException e) {
          log("Attempt %d failed for %s: %s", finalAttempts, url, e);
        }
        attempts++;
      }
    }
  }

  private static void log(String format, Object... args) {
    System.out.printf(format + "\n", args);
  }

  @NotNull
  public static List<NodePackageBasicInfo> parseAll(@NotNull File downloadRoot) throws IOException {
    List<NodePackageBasicInfo> mostDependedUponInfos = parse(new File(downloadRoot, MOST_DEPENDED_UPON_PACKAGES_DIR));

    log("");
    log("Most depended upon: " + mostDependedUponInfos.size());

    return mostDependedUponInfos.stream()
      .limit(MAX_PACKAGE_COUNT)
      .collect(Collectors.toList());
  }

  @NotNull
  private static List<NodePackageBasicInfo> parse(@NotNull File dir) throws IOException {
    if (!dir.isDirectory()) {
      throw new RuntimeException();
    }
    File[] files = ObjectUtils.notNull(dir.listFiles(), ArrayUtilRt.EMPTY_FILE_ARRAY);
    // Compares numerically by file name, so 2.html sorts before 10.html. A plain string sort would
    // put 10 first. Any file whose name isn't an integer makes parseInt throw.
    Arrays.sort(files, (o1, o2) -> {
      String name1 = o1.getName();
      String name2 = o2.getName();
      int id1 = Integer.parseInt(FileUtilRt.getNameWithoutExtension(name1));
      int id2 = Integer.parseInt(FileUtilRt.getNameWithoutExtension(name2));
      return id1 - id2;
    });

    List<NodePackageBasicInfo> infos = new ArrayList<>();
    Set<String> names = new HashSet<>();

    for (File file : files) {
      log("Parsing " + file.getAbsolutePath());
      String content = FileUtil.loadFile(file);
      List<NodePackageBasicInfo> parsed = parsedInfos(content);
      for (NodePackageBasicInfo info : parsed) {
        // A name seen on an earlier page aborts the whole run instead of being skipped silently.
        if (!names.add(info.getName())) {
          throw new RuntimeException("Duplicated name " + info.getName());
        }
        infos.add(info);
      }
    }

    return infos;
  }

  @NotNull
  private static List<NodePackageBasicInfo> parsedInfos(@NotNull String content) {
    // The listing data is the JSON object that follows the first script tag with an integrity
    // attribute. The text is cut at the next closing script tag and parsed from its first brace.
    Matcher matcher = Pattern.compile("<script integrity=\"[^\"]*\">").matcher(content);
    if (!matcher.find()) {
      throw new RuntimeException("Cannot find script content");
    }

    int start = matcher.end();
    int end = content.indexOf("</script>", start);
    if (start == -1 || end == -1) {
      throw new RuntimeException("Cannot find script content");
    }

    String inner = content.substring(start, end);
    int startObj = inner.indexOf('{');
    if (startObj == -1) {
      throw new RuntimeException("Cannot find script content");
    }

    JsonParser parser = new JsonParser();
    JsonElement element = parser.parse(inner.substring(startObj));
    // Expects a top-level "context" object holding a "packages" array. Each element must have a
    // name, or requireNonNull throws.
    JsonArray packages = element.getAsJsonObject().getAsJsonObject("context").getAsJsonArray("packages");
    if (packages == null) {
      throw new RuntimeException("No packages parsed");
    }

    List<NodePackageBasicInfo> infos = new ArrayList<>();
    for (JsonElement pkg : packages) {
      JsonObject obj = pkg.getAsJsonObject();

      String name = JsonUtil.getChildAsString(obj, "name");
      String description = JsonUtil.getChildAsString(obj, "description");

      NodePackageBasicInfo info = new NodePackageBasicInfo(Objects.requireNonNull(name), normalizeDescription(description));
      infos.add(info);
    }

    if (infos.size() != PACKAGES_PER_PAGE) {
      throw new RuntimeException("Unexpected parsed packages count. Actual: " + infos.size() + ", expected: " + PACKAGES_PER_PAGE);
    }
    return infos;
  }

  @Nullable
  private static String normalizeDescription(@Nullable String description) {
    if (description == null) {
      return null;
    }

    description = StringUtil.unescapeXmlEntities(description);

    // A trailing period is dropped only from single-sentence text, e.g. "Fast web framework."
    // becomes "Fast web framework". "Does X. Also Y." keeps its final period because it contains
    // ". ".
    if (!description.contains(". ")) {
      description = StringUtil.trimEnd(description, ".");
    }

    // Descriptions that start with an image-link badge are discarded, so the package is written
    // without a description.
    if (description.startsWith("[![")) {
      return null;
    }

    return description;
  }

  private static void writePackages(@NotNull List<NodePackageBasicInfo> names,
                                    @NotNull File outputFile) throws IOException {
    try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8))) {
      // A one-space indent applies to the outer array. Each entry switches to no indent, so it
      // prints on one line as [name] or [name, description], and the indent is restored before the
      // next entry.
      writer.setIndent(" ");
      writer.beginArray();
      for (NodePackageBasicInfo info : names) {
        writer.beginArray();
        writer.setIndent("");
        writer.value(info.getName());
        if (info.getDescription() != null) {
          writer.value(info.getDescription());
        }
        writer.endArray();
        writer.setIndent(" ");
      }
      writer.endArray();
    }

    log(names.size() + " packages are written to " + outputFile.getAbsolutePath());
  }
}
