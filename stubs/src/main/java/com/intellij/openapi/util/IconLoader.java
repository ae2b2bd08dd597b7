// Stand-in for the host: loads icons; an image that is not there gives a blank icon, an SVG (no renderer here) a blank one of its size.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public final class IconLoader {
  private IconLoader() {
  }

  public static @NotNull Icon getIcon(@NotNull String path, @NotNull Class<?> aClass) {
    return findIcon(aClass.getResource(path));
  }

  public static @NotNull Icon getIcon(@NotNull String path) {
    return new BlankIcon();
  }

  /** The image at the URL, or a blank icon: for no URL 16×16, for an SVG the width and height it declares. */
  public static @NotNull Icon findIcon(@org.jetbrains.annotations.Nullable java.net.URL url) {
    if (url == null) return new BlankIcon();
    if (!url.getPath().endsWith(".svg")) return new javax.swing.ImageIcon(url);
    try (java.io.InputStream in = url.openStream()) {
      String svg = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
      java.util.regex.Matcher width = java.util.regex.Pattern.compile("\\swidth=\"(\\d+)").matcher(svg);
      java.util.regex.Matcher height = java.util.regex.Pattern.compile("\\sheight=\"(\\d+)").matcher(svg);
      return new BlankIcon(width.find() ? Integer.parseInt(width.group(1)) : 16, height.find() ? Integer.parseInt(height.group(1)) : 16);
    }
    catch (java.io.IOException e) {
      return new BlankIcon();
    }
  }

  private static final class BlankIcon implements Icon {
    private final int myWidth;
    private final int myHeight;

    BlankIcon() {
      this(16, 16);
    }

    BlankIcon(int width, int height) {
      myWidth = width;
      myHeight = height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
      return myWidth;
    }

    @Override
    public int getIconHeight() {
      return myHeight;
    }
  }
}
