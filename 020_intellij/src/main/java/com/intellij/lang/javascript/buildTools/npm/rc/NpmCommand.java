/*
 * Lists npm CLI commands together with the text each is passed as on the command line, with a
 * separate text for yarn. A constant without arguments uses its lower-cased name, e.g. WHOAMI
 * gives "whoami"; a single argument is used for both tools; ADD passes "install" to npm and "add"
 * to yarn. find maps npm text back to a constant.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum NpmCommand {
  ACCESS,
  /** Adds a package: "install" for npm, "add" for yarn. */
  ADD("install", "add"),
  ADD_USER("adduser"),
  BIN,
  BUGS,
  BUILD,
  CACHE,
  COMPLETION,
  CONFIG,
  DEDUPE,
  DEPRECATE,
  DIST_TAG("dist-tag"),
  DOCS,
  EDIT,
  EXPLORE,
  HELP,
  HELP_SEARCH("help-search"),
  INIT,
  INSTALL,
  LINK,
  LOGOUT,
  LS,
  NPM,
  OUTDATED,
  OWNER,
  PACK,
  PING,
  PREFIX,
  PRUNE,
  PUBLISH,
  REBUILD,
  REPO,
  RESTART,
  ROOT,
  RUN_SCRIPT("run-script"),
  SEARCH,
  SHRINKWRAP,
  STAR,
  STARS,
  START,
  STOP,
  TAG,
  TEAM,
  TEST,
  UNINSTALL,
  UNPUBLISH,
  UPDATE,
  VERSION,
  VIEW,
  WHOAMI;

  private final String myCliOption;
  private final String myYarnCliOption;

  NpmCommand() {
    // Locale.ENGLISH keeps the result independent of the default locale; in a Turkish locale LINK
    // would otherwise not lower-case to "link".
    myCliOption = name().toLowerCase(Locale.ENGLISH);
    myYarnCliOption = myCliOption;
  }

  NpmCommand(@NotNull String cliOption) {
    this(cliOption, cliOption);
  }

  NpmCommand(@NotNull String cliOption, @NotNull String yarnCliOption) {
    myCliOption = cliOption;
    myYarnCliOption = yarnCliOption;
  }

  /** The option text for yarn where {@code yarn} is set, else the npm one. */
  @NotNull
  public String getCliOption(boolean yarn) {
    return yarn ? myYarnCliOption : myCliOption;
  }

  @NotNull
  public String getCliOption() {
    return myCliOption;
  }

  @Nullable
  public static NpmCommand find(@Nullable String cliOption) {
    for (NpmCommand command : values()) {
      // ADD is skipped because its npm text "install" equals INSTALL's, so find("install") yields
      // INSTALL; yarn texts are never matched, so find("add") and find(null) both return null.
      if (command != ADD && command.getCliOption().equals(cliOption)) {
        return command;
      }
    }
    return null;
  }
}
