// Stand-in for the host: a properties file read from its text (the Properties plug-in): its properties in file order, each
// a logical line (continued by a trailing backslash) that is no comment, with its key and value as java.util.Properties
// reads them.
package com.intellij.lang.properties.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.Language;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PropertiesFileImpl extends PsiFileBase implements PropertiesFile {
  private final List<IProperty> myProperties = new ArrayList<>();

  public PropertiesFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, Language.ANY);
    String text = viewProvider.getContents().toString();
    int start = 0;
    while (start < text.length()) {
      int end = start;
      // a line ending in an odd number of backslashes goes on in the next one
      while (true) {
        int lineEnd = text.indexOf('\n', end);
        end = lineEnd < 0 ? text.length() : lineEnd;
        int backslashes = 0;
        while (end - backslashes - 1 >= start && text.charAt(end - backslashes - 1) == '\\') backslashes++;
        if (backslashes % 2 == 0 || end == text.length()) break;
        end++;
      }
      String raw = text.substring(start, end), line = raw.strip();
      if (!line.isEmpty() && line.charAt(0) != '#' && line.charAt(0) != '!') {
        Properties properties = new Properties();
        try {
          properties.load(new StringReader(line));
        }
        catch (IOException | IllegalArgumentException e) {
          properties.clear();
        }
        int offset = start + raw.indexOf(line);
        for (String key : properties.stringPropertyNames()) {
          myProperties.add(new PropertyImpl(this, key, properties.getProperty(key), TextRange.from(offset, line.length())));
        }
      }
      start = end + 1;
    }
  }

  @Override
  public @NotNull List<IProperty> getProperties() {
    return myProperties;
  }
}
