/*
 * Root element type for JavaScript files of a given language, which parses the whole file with the
 * light JavaScript parser.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSParser;
import com.intellij.openapi.util.Key;
import com.intellij.psi.builder.FleetPsiBuilder;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class JSFileElementType extends IFileElementType {
  private static final Key<JSFileElementType> TYPE = Key.create("js.file.element.type");

  protected JSFileElementType(Language language) {
    super(language);
  }

  /**
   * Builds a new instance on every call, so two calls with the same language return distinct type
   * objects.
   */
  public synchronized static JSFileElementType create(Language language) {
    final JSFileElementType type = new JSFileElementType(language);

    return type;
  }

  @Override
  public void parse(@NotNull FleetPsiBuilder<?> builder) {
    new JSParser().parseLight(this, builder);
  }
}
