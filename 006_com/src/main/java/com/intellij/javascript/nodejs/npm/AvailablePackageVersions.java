/*
 * Parses npm registry package metadata from a streaming JSON reader into a list of
 * dist-tag/version pairs and a map from version to tarball URL and deprecation flag. The private
 * constructor fills both collections through readPackageMetadata, which sends the "dist-tags"
 * member to readDistTags and the "versions" member to readVersions; readVersions calls
 * readVersionInfo once for each key that parses as a version. If the input does not start with an
 * object, the collections stay empty and nothing is consumed from the reader, which is the same
 * state createEmpty produces. After construction the instance only answers queries, through copies
 * or unmodifiable views.
 */
package com.intellij.javascript.nodejs.npm;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.util.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AvailablePackageVersions {

  public static final String LATEST_DIST_TAG = "latest";

  private static final Logger LOG = Logger.getInstance(AvailablePackageVersions.class);

  /**
   * Tags are kept in document order and duplicate names are all kept; lookups by name return the
   * first match.
   */
  private final List<Pair<String, SemVer>> myDistTags;
  private final SortedMap<SemVer, VersionInfo> myVersions;

  @NotNull
  public static AvailablePackageVersions parseFromPackageMetadata(@NotNull JsonReader in) throws IOException {
    return new AvailablePackageVersions(in);
  }

  private AvailablePackageVersions() {
    myDistTags = Collections.emptyList();
    myVersions = Collections.emptySortedMap();
  }

  private AvailablePackageVersions(@NotNull JsonReader in) throws IOException {
    JsonToken beginToken = in.peek();
    if (beginToken != JsonToken.BEGIN_OBJECT) {
      myDistTags = Collections.emptyList();
      myVersions = Collections.emptySortedMap();
    }
    else {
      myDistTags = new ArrayList<>();
      // With reversed ordering the keys iterate newest first, so getVersions lists 2.0.0 before
      // 1.10.0 before 1.2.0.
      myVersions = new TreeMap<>(Comparator.reverseOrder());
      readPackageMetadata(in);
    }
  }

  @NotNull
  public List<SemVer> getVersions() {
    return new ArrayList<>(myVersions.keySet());
  }

  @NotNull
  public List<Pair<String, SemVer>> getDistTags() {
    return Collections.unmodifiableList(myDistTags);
  }

  @NotNull
  public SortedMap<SemVer, VersionInfo> getVersionsInfo() {
    return Collections.unmodifiableSortedMap(myVersions);
  }

  @Nullable
  public SemVer findVersionByDistTag(@NotNull String distTagName) {
    for (Pair<String, SemVer> distTagPair : myDistTags) {
      if (distTagName.equals(distTagPair.getFirst())) {
        return distTagPair.getSecond();
      }
    }
    return null;
  }

  @Nullable
  public SemVer findVersionByLatestDistTag() {
    return findVersionByDistTag(LATEST_DIST_TAG);
  }

  @Nullable
  public String findDistTagByVersion(@NotNull SemVer version) {
    // Matches on the raw version text rather than SemVer equality and returns the first tag in
    // document order, so if "latest" and "next" both point to 1.2.0, whichever comes first wins.
    return myDistTags.stream().filter(pair -> version.getRawVersion().equals(pair.second.getRawVersion()))
      .map(pair -> pair.first)
      .findFirst()
      .orElse(null);
  }

  private void readPackageMetadata(@NotNull JsonReader in) throws IOException {
    in.beginObject();
    while (in.hasNext()) {
      String name = in.nextName();
      if ("dist-tags".equals(name)) {
        readDistTags(in);
      }
      else if ("versions".equals(name)) {
        readVersions(in);
      }
      else {
        in.skipValue();
      }
    }
    in.endObject();
  }

  private void readDistTags(@NotNull JsonReader in) throws IOException {
    JsonToken beginToken = in.peek();
    // A non-object value is skipped whole so the reader stays positioned on the next member of the
    // enclosing object.
    if (beginToken != JsonToken.BEGIN_OBJECT) {
      in.skipValue();
      return;
    }
    in.beginObject();
    while (in.hasNext()) {
      String distTagName = in.nextName();
      String versionString = JsonUtil.nextStringOrSkip(in);
      // Versions that cannot be parsed are logged and dropped, so a tag with an unreadable version
      // cannot be found later.
      SemVer version = SemVer.parseFromText(versionString);
      if (version == null) {
        LOG.info("Cannot parse dist-tag version from " + versionString);
      }
      else {
        myDistTags.add(Pair.create(distTagName, version));
      }
    }
    in.endObject();
  }

  private void readVersions(@NotNull JsonReader in) throws IOException {
    JsonToken beginToken = in.peek();
    if (beginToken != JsonToken.BEGIN_OBJECT) {
      in.skipValue();
      return;
    }
    in.beginObject();
    while (in.hasNext()) {
      String name = in.nextName();
      // Keys that are not valid versions still have their value skipped; otherwise the next
      // nextName call would land inside that value.
      SemVer version = SemVer.parseFromText(name);
      if (version != null) {
        readVersionInfo(in, version);
      }
      else {
        in.skipValue();
      }
    }
    in.endObject();
  }

  private void readVersionInfo(@NotNull JsonReader in, @NotNull SemVer version) throws IOException {
    JsonToken beginToken = in.peek();
    // Entries that are not objects are skipped and leave no record in the version map.
    if (beginToken != JsonToken.BEGIN_OBJECT) {
      in.skipValue();
      return;
    }
    boolean deprecated = false;
    String url = null;
    in.beginObject();
    while (in.hasNext()) {
      String name = in.nextName();
      // The "dist" member is entered only when it is an object, and "tarball" is taken only when
      // it is a string; a later tarball in the same object overwrites an earlier one.
      if (name.equals("dist") && in.peek() == JsonToken.BEGIN_OBJECT) {
        in.beginObject();
        while (in.hasNext()) {
          name = in.nextName();
          if (name.equals("tarball") && in.peek() == JsonToken.STRING) {
            url = in.nextString();
          }
          else {
            in.skipValue();
          }
        }
        in.endObject();
      }
      else if (name.equals("deprecated")) {
        // A string value such as a deprecation message counts as deprecated, a boolean is used as
        // is, and any other type such as null leaves the flag unchanged.
        if (in.peek() == JsonToken.STRING) {
          in.skipValue();
          deprecated = true;
        }
        else if (in.peek() == JsonToken.BOOLEAN) {
          deprecated = in.nextBoolean();
        }
        else {
          in.skipValue();
        }
      }
      else {
        in.skipValue();
      }
    }
    in.endObject();
    // An entry whose version compares equal to an existing key replaces the earlier info.
    myVersions.put(version, new VersionInfo(url, deprecated));
  }

  @NotNull
  public static AvailablePackageVersions createEmpty() {
    return new AvailablePackageVersions();
  }

  public static class VersionInfo {

    private final boolean myDeprecated;
    private final String myUrl;

    /**
     * The URL is null when the entry had no string tarball inside an object "dist".
     */
    public VersionInfo(@Nullable String url, boolean deprecated) {
      myUrl = url;
      myDeprecated = deprecated;
    }

    public boolean isDeprecated() {
      return myDeprecated;
    }

    @Nullable
    public String getUrl() {
      return myUrl;
    }
  }
}
