package com.intellij.zkm.bytecode;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the obfuscator's change log. Each class stands on a line of its own as
 * "original => obfuscated" followed by its source file; below it, indented, its fields and
 * methods, each "declaration => obfuscated name", one a line, for example
 * <pre>
 * com.x.Service => a.b Service.java
 *     int count => a
 *     public void process(int) => a
 * </pre>
 * Lines without "=>" are passed over; fields carry no signature, so only methods are kept.
 */
final class ChangelogReader {
  private static final String ARROW = "=>";
  private static final Map<String, Integer> MODIFIERS = Map.of(
    "public", Modifier.PUBLIC, "protected", Modifier.PROTECTED, "private", Modifier.PRIVATE,
    "abstract", Modifier.ABSTRACT, "static", Modifier.STATIC, "final", Modifier.FINAL,
    "synchronized", Modifier.SYNCHRONIZED, "native", Modifier.NATIVE, "strictfp", Modifier.STRICT);

  private ChangelogReader() {
  }

  static @NotNull Changelog read(@NotNull BufferedReader reader) throws IOException {
    Map<String, ClassDataImpl> classes = new HashMap<>();
    ClassDataImpl current = null;
    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
      int arrow = line.indexOf(ARROW);
      if (arrow < 0) continue;
      String declaration = line.substring(0, arrow).trim();
      String[] target = line.substring(arrow + ARROW.length()).trim().split("\\s+");
      if (!Character.isWhitespace(line.charAt(0))) {
        current = new ClassDataImpl(classes);
        current.setClassName(declaration);
        if (target.length > 1) current.setSourceFile(target[1]);
        classes.put(target[0], current);
      }
      else if (current != null && declaration.contains("(")) {
        current.add(target[0], parseMethod(declaration));
      }
    }
    return new ChangelogImpl(classes);
  }

  /**
   * "[modifiers] returnType name(parameterType, ...)"
   */
  private static @NotNull Signature parseMethod(@NotNull String declaration) {
    int open = declaration.indexOf('(');
    String[] head = declaration.substring(0, open).trim().split("\\s+");
    int modifiers = 0;
    for (int i = 0; i < head.length - 2; i++) {
      modifiers |= MODIFIERS.getOrDefault(head[i], 0);
    }
    List<Type> parameters = new ArrayList<>();
    String list = declaration.substring(open + 1, declaration.lastIndexOf(')')).trim();
    if (!list.isEmpty()) {
      for (String parameter : list.split(",")) parameters.add(parseType(parameter.trim()));
    }
    return new Signature(modifiers, parseType(head[head.length - 2]), head[head.length - 1], parameters);
  }

  private static @NotNull Type parseType(@NotNull String name) {
    int bracket = name.indexOf('[');
    return bracket < 0 ? new Type(name, false) : new Type(name.substring(0, bracket).trim(), true);
  }
}
