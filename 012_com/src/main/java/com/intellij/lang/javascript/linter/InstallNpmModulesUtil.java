package com.intellij.lang.javascript.linter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.util.Pair;
import com.intellij.util.text.SemVer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Helpers for package.json generation, npm version resolution,
 * and the release-age quarantine settings for npm/yarn/pnpm.
 */
public final class InstallNpmModulesUtil {
  /**
   * Minimum age a package version must have before it may be installed.
   */
  public static final Duration MIN_RELEASE_AGE = Duration.ofDays(1);

  /**
   * The npm {@code --before} cutoff, pinned once here so every {@code npm install}
   * invocation uses the same value.
   */
  public static final Instant RELEASE_CUTOFF =
    Instant.now().minus(MIN_RELEASE_AGE).truncatedTo(ChronoUnit.MILLIS);

  /**
   * npm {@code --before} cutoff: npm resolves requested versions to the newest one published at or
   * before this instant.
   */
  public static @NotNull String npmBeforeFlag() {
    // Instant.toString renders the cutoff as ISO-8601 UTC text ending in "Z". RELEASE_CUTOFF is
    // fixed when the class loads, so every call returns identical text. The millisecond truncation
    // keeps nanoseconds out of that text.
    return "--before=" + RELEASE_CUTOFF;
  }

  /**
   * Environment that disables npm's audit, fund and update-notifier behaviour.  Paired with
   * {@link #npmNoAuditFundFlags()} for call sites that don't accept an injectable environment.
   */
  public static @NotNull Map<String, String> npmQuietEnvironment() {
    return Map.of("npm_config_audit", "false", "npm_config_fund", "false", "npm_config_update_notifier", "false");
  }

  public static @NotNull GeneralCommandLine withNpmQuietEnvironment(@NotNull GeneralCommandLine commandLine) {
    return commandLine.withEnvironment(npmQuietEnvironment());
  }

  /**
   * Bounded npm fetch timeout (60 000 ms).
   */
  public static @NotNull Map<String, String> npmFetchBoundsEnvironment() {
    return Map.of("npm_config_fetch_timeout", "60000");
  }

  /**
   * yarn equivalent of the npm quarantine: rejects package versions published more recently than
   * {@link #MIN_RELEASE_AGE}, expressed in minutes (at least 1).
   */
  public static @NotNull Map<String, String> yarnMinimalAgeGateEnvironment() {
    // The floor keeps the gate at 1 or more when MIN_RELEASE_AGE is under a minute. With the
    // one-day age this gives 1440.
    long minutes = Math.max(1, MIN_RELEASE_AGE.toMinutes());
    return Map.of("YARN_NPM_MINIMAL_AGE_GATE", String.valueOf(minutes));
  }

  /**
   * yarn HTTP timeout (60 000 ms).
   */
  public static @NotNull Map<String, String> yarnFetchBoundsEnvironment() {
    return Map.of("YARN_HTTP_TIMEOUT", "60000");
  }

  /**
   * Minimum pnpm version for the {@code minimumReleaseAge} setting.
   */
  public static final SemVer PNPM_MIN_RELEASE_AGE_VERSION = new SemVer("10.16.0", 10, 16, 0);

  public static final String PNPM_WORKSPACE_FILE_NAME = "pnpm-workspace.yaml";

  private static final String PNPM_MIN_RELEASE_AGE_KEY = "minimumReleaseAge";

  /**
   * Adds pnpm's {@code minimumReleaseAge} setting, in minutes derived from {@link #MIN_RELEASE_AGE}
   * and floored at 1 minute, to the given {@code pnpm-workspace.yaml} content.
   * Returns {@code null} if the key is already present.
   */
  public static @Nullable String addPnpmMinimumReleaseAge(@Nullable String existingContent) {
    // With the one-day age the line written is "minimumReleaseAge: 1440"; the floor of 1 only
    // matters for ages under a minute.
    long minutes = Math.max(1, MIN_RELEASE_AGE.toMinutes());
    String setting = PNPM_MIN_RELEASE_AGE_KEY + ": " + minutes;
    // Null or whitespace-only content is replaced, not kept: the result is just the setting line.
    if (existingContent == null || existingContent.isBlank()) {
      return setting + "\n";
    }
    // crude but sufficient: refuse to double-apply if the key is already there.
    if (existingContent.lines().anyMatch(line -> line.startsWith(PNPM_MIN_RELEASE_AGE_KEY + ":"))) {
      return null; // already configured; leave it alone
    }
    // Puts the setting on its own line when the content lacks a trailing newline, e.g. "packages:"
    // becomes "packages:\nminimumReleaseAge: 1440\n".
    String separator = existingContent.endsWith("\n") ? "" : "\n";
    return existingContent + separator + setting + "\n";
  }

  /**
   * npm flags skipping audit/fund after install, for call sites that can't use
   * {@link #npmQuietEnvironment()}.
   */
  public static @NotNull List<String> npmNoAuditFundFlags() {
    return List.of("--no-audit", "--no-fund");
  }

  /**
   * Matches any argument starting with "--before", with or without "=value".
   */
  public static boolean hasBeforeFlag(@NotNull List<String> args) {
    return args.stream().anyMatch(arg -> arg.startsWith("--before"));
  }

  /**
   * Uses npm ci only when a lock file exists and no cutoff is requested. With a --before cutoff,
   * the plain install path is chosen instead.
   */
  public static boolean useNpmCi(boolean hasLockFile, @NotNull List<String> args) {
    return hasLockFile && !hasBeforeFlag(args);
  }

  /**
   * Picks the newest matching version published at or before {@code releaseCutoff}.  For dist-tag specs
   * (e.g. {@code latest}) whose matches are all too young, falls back to the newest stable older version
   * that is past the cutoff.
   */
  public static @NotNull SemVer chooseVersionWithMinReleaseAge(@NotNull String spec,
                                                               @NotNull String npmViewVersionTimeJson,
                                                               boolean distTagSpec,
                                                               @NotNull Instant releaseCutoff) {
    // npm view --json prints a single object when one version matches and an array when several
    // do. Both shapes are normalised into matches.
    JsonElement root = JsonParser.parseString(npmViewVersionTimeJson);
    List<JsonObject> matches = new ArrayList<>();
    if (root.isJsonArray()) {
      root.getAsJsonArray().forEach(e -> matches.add(e.getAsJsonObject()));
    }
    else {
      matches.add(root.getAsJsonObject());
    }

    // The 'time' map of the first match is used for publish times of all versions.
    Map<String, Instant> publishTimes = new HashMap<>();
    // npm's time map also holds keys such as "created" and "modified". They parse as instants here
    // but are dropped wherever SemVer parsing is applied.
    JsonElement time = matches.get(0).get("time");
    if (time != null && time.isJsonObject()) {
      for (Map.Entry<String, JsonElement> entry : time.getAsJsonObject().entrySet()) {
        // a malformed 'time' entry must not abort selection; it is just skipped
        // (an absent time reads as too young).
        try {
          publishTimes.put(entry.getKey(), Instant.parse(entry.getValue().getAsString()));
        }
        catch (DateTimeParseException ignored) {
        }
      }
    }

    List<SemVer> candidates = matches.stream()
      .map(m -> SemVer.parseFromText(m.get("version").getAsString()))
      .filter(Objects::nonNull)
      .toList();
    Assert.assertFalse("Expected at least one version in npm view output for " + spec + ": " + npmViewVersionTimeJson,
                       candidates.isEmpty());

    // A version with no parsed publish time never qualifies.
    SemVer chosen = candidates.stream()
      .filter(version -> isOldEnough(version, publishTimes, releaseCutoff))
      .max(Comparator.naturalOrder())
      .orElse(null);
    if (chosen != null) {
      return chosen;
    }

    // No match satisfies the quarantine. For a dist-tag spec fall back to the newest stable version
    // older than the newest match and past the cutoff.
    SemVer newestMatch = candidates.stream().max(Comparator.naturalOrder()).orElseThrow();
    // Only dist-tag specs fall back. For a range spec a fallback could lie outside the requested
    // range, so it fails instead.
    if (distTagSpec) {
      // Candidates come from the whole time map, not just the matches. Prereleases and anything at
      // or above the newest match are excluded.
      SemVer fallback = publishTimes.keySet().stream()
        .map(SemVer::parseFromText)
        .filter(version -> version != null && version.getPreRelease() == null)
        .filter(version -> version.compareTo(newestMatch) < 0)
        .filter(version -> isOldEnough(version, publishTimes, releaseCutoff))
        .max(Comparator.naturalOrder())
        .orElse(null);
      if (fallback != null) return fallback;
    }
    // The reported publish time is null when the newest match has no entry in the time map.
    throw new IllegalStateException(String.format(
      "No version of '%s' published before %s found (newest match: %s, published %s). If the time metadata " +
      "is missing entirely, the registry may not serve packument 'time' entries.",
      spec, releaseCutoff, newestMatch, publishTimes.get(newestMatch.getRawVersion())));
  }

  private static boolean isOldEnough(@NotNull SemVer version,
                                     @NotNull Map<String, Instant> publishTimes,
                                     @NotNull Instant releaseCutoff) {
    Instant publishedAt = publishTimes.get(version.getRawVersion());
    // A version published exactly at the cutoff counts as old enough.
    return publishedAt != null && !publishedAt.isAfter(releaseCutoff);
  }

  /**
   * Returns true for an empty requiredVersions. A null required version always fails. Extra
   * entries in existingVersions are ignored.
   */
  public static boolean compareVersions(@NotNull Map<String, SemVer> requiredVersions,
                                        @NotNull Map<String, SemVer> existingVersions) {
    return requiredVersions.entrySet()
      .stream()
      .allMatch(kvp -> kvp.getValue() != null && kvp.getValue().equals(existingVersions.get(kvp.getKey())));
  }

  public static Map<String, SemVer> readVersionsFromPackageJson(@NotNull Path packageJson) throws IOException {
    Assert.assertTrue(Files.exists(packageJson));
    JsonElement fileObject = new JsonParser().parse(Files.readString(packageJson));
    Assert.assertTrue(fileObject.isJsonObject());
    JsonElement dependencies = fileObject.getAsJsonObject().get("dependencies");
    Assert.assertTrue(dependencies.isJsonObject());
    // dependencies whose value doesn't parse as a SemVer are skipped
    return dependencies.getAsJsonObject().entrySet().stream()
      .map(entry -> {
                     // A non-string dependency value fails the assertion. Only string values that
                     // do not parse as SemVer are skipped.
                     Assert.assertTrue(entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString());
                     return Pair.create(entry.getKey(), SemVer.parseFromText(entry.getValue().getAsString()));
                   })
      .filter(pair -> pair.getSecond() != null)
      .collect(Collectors.toMap(pair -> pair.getFirst(), Pair::getSecond));
  }

  public static void createPackageJson(@NotNull Map<String, SemVer> versions, @NotNull Path folder, @NotNull String fileName) throws IOException {
    Path packageJson = folder.resolve(fileName);
    String dependencies = versions.entrySet().stream()
      .map(kvp -> {
                   // A null version is written as the "latest" dist-tag.
                   String version = kvp.getValue() == null ? "latest" : kvp.getValue().toString();
                   return String.format("\"%s\":\"%s\"", kvp.getKey(), version);
                 })
      .collect(Collectors.joining(",\n"));

    String text = String.format("{\n" +
                                "\"name\": \"test\",\n" +
                                "\"version\": \"1.0.0\",\"description\": \"test\",\n" +
                                "\"repository\": {},\n" +
                                "\"license\": \"MIT\",\n" +
                                "\"dependencies\": {%s}}", dependencies);

    Files.createDirectories(packageJson.getParent());
    // overwrite
    Files.writeString(packageJson, text);
  }
}
