/*
 * Builds a JSON list of popular npm packages and their descriptions. main first downloads the
 * npmjs.com "depended" browse pages into a temp directory, one HTML file per page named by its
 * page index. It then parses each page's embedded script JSON in index order and keeps the first
 * MAX_PACKAGES. Any explicitly required packages that are missing are appended, with descriptions
 * fetched from the npm registry. Finally it writes name/description arrays to
 * popular-node-packages.json. parsedInfos is shared: download uses it to judge whether a page is
 * usable, and parse uses it to read the saved pages.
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
   * Names that must appear in the output. Any not found among the downloaded packages are appended
   * after them, in this declaration order.
   */
  private static final String[] EXPLICITLY_REQUIRED_PACKAGES = {"svelte",

    "@angular/core", "@angular/material",

    "react","@material-ui/core","react-bootstrap",

    "ionic","cordova",

    "vue","vuetify","bootstrap-vue",

    "quasar","ember-cli",

    "react-native","electron",

    "express","gatsby","next",

    "graphql","graphql-relay","apollo-client",

    "jest","enzyme","mocha","karma","protractor","cucumber","ava",

    "eslint","tslint","flow-bin","prettier"
  };

  private static final String MOST_DEPENDED_UPON_PACKAGES_DIR = "most-depended-upon-packages";
  /**
   * Browse pages are expected to hold exactly this many packages. download steps its offset by
   * this value, and parsedInfos throws if a page yields a different count.
   */
  private static final int PACKAGES_PER_PAGE = 36;
  /**
   * With 36 per page this needs (1000 + 35) / 36 = 28 pages, or 1008 packages, which parseAll
   * trims back to 1000.
   */
  private static final int MAX_PACKAGES = 1000;

  /**
   * The order matters because parseAll reads the files that download wrote. The output file and
   * the cookie file are both resolved against the working directory.
   */
  public static void main(String[] args) throws IOException {
    File downloadRoot = download();
    List<NodePackageBasicInfo> infos = parseAll(downloadRoot);
    infos = ensureRequiredPackages(infos);
    writePackages(infos, new File("popular-node-packages.json"));
  }

  @NotNull
  private static List<NodePackageBasicInfo> ensureRequiredPackages(@NotNull List<NodePackageBasicInfo> infos) {
    // A mutable copy of the constant, so removing names leaves the array intact. The required
    // names are distinct, so one remove per matching package is enough.
    ArrayList<String> required = ContainerUtil.newArrayList(EXPLICITLY_REQUIRED_PACKAGES);
    for (NodePackageBasicInfo info : infos) {
      required.remove(info.getName());
    }
    if (required.isEmpty()) {
      return infos;
    }
    // When nothing is missing, the input list itself is returned. Otherwise the result keeps the
    // input order and then adds the missing names.
    ArrayList<NodePackageBasicInfo> result = new ArrayList<>(infos);
    result.addAll(ContainerUtil.map(required, name -> createInfo(name)));
    return result;
  }

  @NotNull
  private static NodePackageBasicInfo createInfo(String name) {
    // Stays unset if the request fails or the registry document has no top-level "description"
    // key, giving a null description.
    Ref<String> description = new Ref<>();
    String url = "https://registry.npmjs.org/" + name;
    RequestBuilder requestBuilder = HttpRequests.request(url);
    requestBuilder.connectTimeout(10_000);
    requestBuilder.readTimeout(10_000);
    try {
      // Streams the registry document and stops at the first top-level "description" key, skipping
      // every other value without parsing it.
      requestBuilder.connect(request -> {
        JsonReader reader = new JsonReader(request.getReader());
        reader.beginObject();
        while (reader.hasNext()) {
          String key = reader.nextName();
          if ("description".equals(key)) {
            description.set(reader.nextString());
            return true;
          }
          else {
            reader.skipValue();
          }
        }
        return false;
      });
    }
    catch (Exception e) {
      // Any failure, including a description that is not a string, is only logged. The package is
      // still added, with a null description.
      log("failed to fetch description for " + name);
    }
    return new NodePackageBasicInfo(name, description.get());
  }

  private static File download() throws IOException {
    // deleteOnExit is false, so the downloaded pages remain on disk after the run.
    File baseDir = FileUtil.createTempDirectory("popular-node-packages-data", null, false);

    if (!baseDir.isDirectory()) {
      throw new RuntimeException("Not a directory: " + baseDir.getAbsolutePath());
    }

    download("https://www.npmjs.com/browse/depended?offset=%d", new File(baseDir, MOST_DEPENDED_UPON_PACKAGES_DIR));

    return baseDir;
  }

  private static void download(@NotNull String urlPrefix, @NotNull File dir) throws IOException {
    log("\n=== Downloading to " + dir.getAbsolutePath() + " ===");
    // number of pages needed to cover MAX_PACKAGES, rounded up
    for (int i = 0; i < (MAX_PACKAGES + PACKAGES_PER_PAGE - 1) / PACKAGES_PER_PAGE; i++) {
      int finalInd = i;
      // The offset is the page index times the page size. For example, page 2 requests offset=72.
      String url = String.format(urlPrefix, i * PACKAGES_PER_PAGE);
      long startNano = System.nanoTime();

      RequestBuilder requestBuilder = HttpRequests.request(url);
      requestBuilder.connectTimeout(10_000);
      requestBuilder.readTimeout(10_000);
      requestBuilder.tuner(new HttpRequests.ConnectionTuner() {
        @Override
        public void tune(@NotNull URLConnection connection) {
          try {
            // The cookie is re-read on each connection, from a path relative to the working
            // directory. If it cannot be read, the process exits with status 1.
            connection.setRequestProperty("Cookie", FileUtil.loadFile(
              new File("plugins/JavaScriptLanguage/src/com/intellij/javascript/nodejs/packageJson/codeInsight/popularPackages/cookie.txt")
            ).trim());
          }
          catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
          }
        }
      });
      // Each page gets up to 10 attempts. An attempt counts as successful only when parsedInfos
      // returns at least one package. After 10 failures the loop moves on to the next page without
      // reporting it.
      boolean ok = false;
      int attempts = 0;
      while (!ok && attempts < 10) {
        // These copies exist because lambdas may only capture effectively final locals.
        int finalAttempts = attempts;
        ok = requestBuilder.connect(request -> {
          String content = request.readString(null);
          HttpURLConnection connection = ObjectUtils.tryCast(request.getConnection(), HttpURLConnection.class);
          final int responseCode = Objects.requireNonNull(connection).getResponseCode();

          final File file = new File(dir, finalInd + ".html");
          log("Downloaded in %d ms, content: %s, %s, response: %d, attempts: %d, file: %s, ", TimeoutUtil.getDurationMillis(startNano),
              content.length(), url, responseCode, finalAttempts, file.getName());
          // The page is saved before it is checked, so a retry overwrites the same file. The
          // one-second sleep spaces out requests to the site.
          FileUtil.writeToFile(file, content);
          TimeoutUtil.sleep(1000);

          List<NodePackageBasicInfo> infos = parsedInfos(content);
          return infos.size() > 0;
        });
        attempts++;
      }
    }
  }

  /**
   * The message is used as a printf format and a newline is appended. Callers that concatenate
   * text pass it with no arguments.
   */
  private static void log(String format, Object... args) {
    System.out.printf(format + "\n", args);
  }

  @NotNull
  public static List<NodePackageBasicInfo> parseAll(@NotNull File downloadRoot) throws IOException {
    List<NodePackageBasicInfo> mostDependedUponInfos = parse(new File(downloadRoot, MOST_DEPENDED_UPON_PACKAGES_DIR));
    log("");
    log("Most depended upon: " + mostDependedUponInfos.size());
    // The pages cover more packages than the cap (1008 versus 1000), so the excess is dropped
    // here, keeping page order.
    return mostDependedUponInfos.stream().limit(MAX_PACKAGES).collect(Collectors.toList());
  }

  @NotNull
  private static List<NodePackageBasicInfo> parse(@NotNull File dir) throws IOException {
    if (!dir.isDirectory()) {
      throw new RuntimeException();
    }
    File[] files = ObjectUtils.notNull(dir.listFiles(), ArrayUtilRt.EMPTY_FILE_ARRAY);
    // Sorts the files by their numeric name, so 10.html comes after 9.html rather than before
    // 2.html as a string sort would place it. A file whose name is not an integer makes parseInt
    // throw.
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
        // A name seen on an earlier page aborts the whole parse rather than being skipped.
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
    // Page data lives in a script element with an integrity attribute. The JSON starts at the
    // first '{' in that element's body.
    Matcher matcher = Pattern.compile("<script integrity=\"[^\"]*\">").matcher(content);
    if (!matcher.find()) {
      throw new RuntimeException("Cannot find script content");
    }
    int start = matcher.end();
    // start is never -1 after a successful find, so only the missing closing tag is a real case in
    // the check below.
    int end = content.indexOf("</script>", start);
    if (start == -1 || end == -1) {
      throw new RuntimeException("Cannot find script content");
    }
    String inner = content.substring(start, end);
    int startObj = inner.indexOf('{');
    if (startObj == -1) {
      throw new RuntimeException("Cannot find script content");
    }
    JsonElement element = new JsonParser().parse(inner.substring(startObj));
    // Packages are read from context.packages in the top-level object.
    JsonArray packages = element.getAsJsonObject().getAsJsonObject("context").getAsJsonArray("packages");
    if (packages == null) {
      throw new RuntimeException("No packages parsed");
    }

    List<NodePackageBasicInfo> infos = new ArrayList<>();
    for (JsonElement pkg : packages) {
      JsonObject obj = pkg.getAsJsonObject();
      String name = JsonUtil.getChildAsString(obj, "name");
      String description = JsonUtil.getChildAsString(obj, "description");
      // A package must have a name, but its description may be absent and stays null.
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
    // Normalization: XML entities are unescaped, and one trailing period is trimmed only for
    // single-sentence text. "A tool." becomes "A tool", while "Fast. Small." keeps its final dot.
    // Text starting with "[![" becomes null.
    if (description == null) {
      return null;
    }
    description = StringUtil.unescapeXmlEntities(description);
    if (!description.contains(". ")) {
      description = StringUtil.trimEnd(description, ".");
    }
    if (description.startsWith("[![")) {
      return null;
    }
    return description;
  }

  private static void writePackages(@NotNull List<NodePackageBasicInfo> names, @NotNull File outputFile) throws IOException {
    // Indentation is switched per entry. The outer array puts each entry on its own line with a
    // one-space indent, while each inner array is written with an empty indent, so it stays on a
    // single line such as ["react","..."].
    try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(outputFile), StandardCharsets.UTF_8))) {
      writer.setIndent(" ");
      writer.beginArray();
      for (NodePackageBasicInfo info : names) {
        writer.beginArray();
        writer.setIndent("");
        writer.value(info.getName());
        // Entries without a description become single-element arrays.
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
