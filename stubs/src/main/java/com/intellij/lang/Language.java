// Stand-in for the host: a language known to the host.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Language {
  private static final java.util.Map<String, Language> ourRegistered = new java.util.concurrent.ConcurrentHashMap<>();
  public static final Language ANY = new Language("") { };
  private final String myId;
  private final Language myBase;

  private final java.util.List<Language> myDialects = new java.util.concurrent.CopyOnWriteArrayList<>();

  protected Language(@NotNull String id) {
    this((Language)null, id);
  }

  protected Language(@NotNull String id, String @NotNull ... mimeTypes) {
    this(null, id, mimeTypes);
  }

  protected Language(@Nullable Language baseLanguage, @NotNull String id, String @NotNull ... mimeTypes) {
    myBase = baseLanguage;
    myId = id;
    ourRegistered.putIfAbsent(id, this);
    if (baseLanguage != null) baseLanguage.myDialects.add(this);
  }

  /** Whether this is the given language itself. */
  public boolean is(@Nullable Language another) {
    return this == another;
  }

  /** The languages made with this one as their base. */
  public @NotNull java.util.List<Language> getDialects() {
    return myDialects;
  }

  public void unregisterDialect(@NotNull Language dialect) {
    myDialects.remove(dialect);
  }

  public boolean isCaseSensitive() {
    return false;
  }

  public @NotNull String getID() {
    return myId;
  }

  public @NotNull String getDisplayName() {
    return myId;
  }

  public @Nullable Language getBaseLanguage() {
    return myBase;
  }

  public boolean isKindOf(@NotNull Language another) {
    for (Language l = this; l != null; l = l.getBaseLanguage()) {
      if (l == another) return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return "Language: " + myId;
  }

  /** The language created with this id, if any. */
  public static @Nullable Language findLanguageByID(@Nullable String id) {
    return id == null ? null : ourRegistered.get(id);
  }

  /** The language created as an instance of exactly this class (the class is initialized first), or null. */
  public static <T extends Language> @Nullable T findInstance(@NotNull Class<T> klass) {
    try {
      Class.forName(klass.getName(), true, klass.getClassLoader());
    }
    catch (ClassNotFoundException ignored) {
    }
    for (Language language : ourRegistered.values()) {
      if (language.getClass() == klass) return klass.cast(language);
    }
    return null;
  }

  public @Nullable com.intellij.openapi.fileTypes.LanguageFileType getAssociatedFileType() {
    return null;
  }
}
