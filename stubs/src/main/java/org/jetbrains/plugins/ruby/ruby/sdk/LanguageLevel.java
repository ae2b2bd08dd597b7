// Stand-in for the host: the Ruby language version a file is parsed with.
package org.jetbrains.plugins.ruby.ruby.sdk;

public enum LanguageLevel {
  DEFAULT
}
