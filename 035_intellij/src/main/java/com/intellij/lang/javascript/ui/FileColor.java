/*
 * Assigns each string key a color and a matching 16x10 icon, drawn at random from a fixed palette,
 * and caches the pair so the same key keeps getting the same color. Keys that NodeModuleNamesUtil
 * resolves to a module name are stored under that module name. The static getters share one
 * instance. Colors are removed from a pool as they are handed out, so colors repeat only after all
 * fourteen are used.
 */
package com.intellij.lang.javascript.ui;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.DarculaColors;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.ColorIcon;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.Icon;

public class FileColor {
  /**
   * Fourteen palette entries; each JBColor uses the same value for light and dark themes.
   */
  private final static Color[] ALL_COLORS = new Color[]{
    new JBColor(DarculaColors.BLUE, DarculaColors.BLUE),
    new JBColor(new Color(68, 137, 206), new Color(68, 137, 206)),
    new JBColor(new Color(159, 107, 0), new Color(159, 107, 0)),
    new JBColor(new Color(159, 137, 0), new Color(159, 137, 0)),
    new JBColor(new Color(0, 137, 137), new Color(0, 137, 137)),
    new JBColor(new Color(0, 107, 117), new Color(0, 107, 117)),
    JBColor.GRAY,
    new JBColor(new Color(98, 150, 85), new Color(98, 150, 85)),
    new JBColor(new Color(120, 170, 115), new Color(120, 170, 115)),
    new JBColor(new Color(151, 118, 169), new Color(151, 118, 169)),
    new JBColor(new Color(121, 98, 119), new Color(121, 98, 119)),
    new JBColor(DarculaColors.RED, DarculaColors.RED),
    new JBColor(new Color(200, 80, 80), new Color(200, 80, 80)),
    new JBColor(new Color(138, 138, 0), new Color(138, 138, 0))
  };
  /**
   * Colors not yet handed out in the current round; the pool is refilled from ALL_COLORS once it
   * is empty.
   */
  private final List<Color> myAvailableColors = new ArrayList<>();
  /**
   * Entries are never removed, so a key keeps its color for the life of the instance.
   */
  private final Map<String, MyColorAndIcon> myIconCache = new HashMap<>();

  public static Icon getIcon(String key) {
    return INSTANCE.getOrAddCachedItem(key).getIcon();
  }

  public static Color getColor(String key) {
    return INSTANCE.getOrAddCachedItem(key).getColor();
  }

  private MyColorAndIcon getOrAddCachedItem(String key) {
    String nodePackage = NodeModuleNamesUtil.getModule(key);
    // When the key maps to a module, the module name becomes the cache key, so every key from that
    // module shares one entry.
    if (!StringUtil.isEmpty(nodePackage)) {
      key = nodePackage;
    }
    MyColorAndIcon item = myIconCache.get(key);
    if (item == null) {
      if (myAvailableColors.isEmpty()) {
        myAvailableColors.addAll(Arrays.asList(ALL_COLORS));
      }
      // With 3 colors left, nextInt(3) picks index 0, 1 or 2 and removes that color, leaving 2 for
      // later keys.
      myIconCache.put(key, item = new MyColorAndIcon(myAvailableColors.remove(new Random().nextInt(myAvailableColors.size()))));
    }
    return item;
  }

  public static Icon createIcon(Color color) {
    // Makes a new icon on every call, unlike the icons cached per key.
    return JBUI.scale(new ColorIcon(16, 10, color, false));
  }

  /**
   * Static fields initialize in textual order, so ALL_COLORS is already set when this instance is
   * built.
   */
  private final static FileColor INSTANCE = new FileColor();

  private static final class MyColorAndIcon {
    private final ColorIcon myIcon;
    private final Color myColor;

    private MyColorAndIcon(Color color) {
      myColor = color;
      myIcon = (ColorIcon)JBUI.scale(new ColorIcon(16, 10, color, false));
    }

    public ColorIcon getIcon() {
      return myIcon;
    }

    public Color getColor() {
      return myColor;
    }
  }
}
