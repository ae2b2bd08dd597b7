/*
 * Feeds hand-written npm registry JSON through the package-metadata parser via a Gson JsonReader,
 * then checks the versions, dist-tags and per-version details it keeps. Some entries are dropped:
 * a key that is not a version ("nightly") and a tag whose value is not a version ("legacy"). A
 * dist field that is not an object gives a null URL. A top-level array, or dist-tags and versions
 * of the wrong JSON type, yield empty results instead of an exception.
 */
package com.intellij.javascript.nodejs.npm;

import com.google.gson.stream.JsonReader;
import com.intellij.util.text.SemVer;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AvailablePackageVersionsTest {
  // A registry answer for a package, cut down to a few versions.
  private static final String LEFT_PAD = """
    {"_id":"left-pad","_rev":"91-8e3d9c6c5e1a7a5e","name":"left-pad","description":"String left pad",
     "dist-tags":{"latest":"1.3.0","next":"2.0.0-beta.10","legacy":"one-one"},
     "versions":{
      "1.1.3":{"name":"left-pad","version":"1.1.3","dist":{"shasum":"612f61c033f3a9e08e939f1caebeea41b6f3199a",
               "tarball":"https://registry.npmjs.org/left-pad/-/left-pad-1.1.3.tgz"},
               "deprecated":"use String.prototype.padStart()"},
      "2.0.0-beta.2":{"name":"left-pad","version":"2.0.0-beta.2","dist":{"tarball":"https://registry.npmjs.org/left-pad/-/left-pad-2.0.0-beta.2.tgz"}},
      "1.3.0":{"name":"left-pad","version":"1.3.0","dist":{"tarball":"https://registry.npmjs.org/left-pad/-/left-pad-1.3.0.tgz"},"deprecated":false},
      "2.0.0-beta.10":{"name":"left-pad","version":"2.0.0-beta.10","dist":"missing"},
      "nightly":{"dist":{"tarball":"https://example.invalid/x.tgz"}}
     },
     "time":{"modified":"2022-06-19T11:11:11.000Z"},"license":"WTFPL"}
    """;

  /**
   * Each call wraps the text in a fresh reader, and any IOException from reading reaches the test.
   */
  private static AvailablePackageVersions parse(String json) throws IOException {
    return AvailablePackageVersions.parseFromPackageMetadata(new JsonReader(new StringReader(json)));
  }

  @Test
  void readsVersionsAndDistTagsFromARegistryAnswer() throws IOException {
    AvailablePackageVersions versions = parse(LEFT_PAD);
    // Versions come out in descending SemVer order. 2.0.0-beta.10 precedes 2.0.0-beta.2 because
    // prerelease numbers compare as numbers (10 > 2). Both precede 1.3.0, and "nightly" is left
    // out.
    assertEquals(List.of("2.0.0-beta.10", "2.0.0-beta.2", "1.3.0", "1.1.3"),
                 versions.getVersions().stream().map(SemVer::getRawVersion).toList());
    assertEquals("1.3.0", versions.findVersionByLatestDistTag().getRawVersion());
    assertEquals("next", versions.findDistTagByVersion(SemVer.parseFromText("2.0.0-beta.10")));
    assertNull(versions.findVersionByDistTag("legacy"));
    // Only "latest" and "next" remain, because "legacy" points at text that is not a version.
    assertEquals(2, versions.getDistTags().size());

    AvailablePackageVersions.VersionInfo old = versions.getVersionsInfo().get(SemVer.parseFromText("1.1.3"));
    // A deprecation message marks 1.1.3 as deprecated, while "deprecated": false on 1.3.0 does
    // not.
    assertTrue(old.isDeprecated());
    assertEquals("https://registry.npmjs.org/left-pad/-/left-pad-1.1.3.tgz", old.getUrl());
    AvailablePackageVersions.VersionInfo latest = versions.getVersionsInfo().get(SemVer.parseFromText("1.3.0"));
    assertFalse(latest.isDeprecated());
    // The dist of 2.0.0-beta.10 is a string rather than an object, so no tarball URL is read for
    // it.
    assertNull(versions.getVersionsInfo().get(SemVer.parseFromText("2.0.0-beta.10")).getUrl());
  }

  @Test
  void anAnswerThatIsNoObjectGivesNoVersions() throws IOException {
    // A top-level array is not package metadata, so nothing is read from it.
    AvailablePackageVersions versions = parse("[\"1.0.0\"]");
    assertTrue(versions.getVersions().isEmpty());
    assertNull(versions.findVersionByLatestDistTag());

    // dist-tags given as a string and versions given as an array are both ignored.
    AvailablePackageVersions noTags = parse("{\"dist-tags\":\"latest\",\"versions\":[\"1.0.0\"]}");
    assertTrue(noTags.getVersions().isEmpty());
    assertTrue(noTags.getDistTags().isEmpty());
  }
}
