// Stand-in for the host: look-and-feel helpers.
package com.intellij.util.ui;

public final class UIUtil {
  /** Runs the events waiting in the UI queue; this host has no event queue of its own, so none wait. */
  public static void dispatchAllInvocationEvents() {
  }

  public enum FontSize { NORMAL, SMALL, MINI }

  public enum ComponentStyle { LARGE, REGULAR, SMALL, MINI }

  /** Gives the component the font size of the style: smaller for SMALL and MINI. */
  public static void applyStyle(@org.jetbrains.annotations.NotNull ComponentStyle style, @org.jetbrains.annotations.NotNull java.awt.Component component) {
    java.awt.Font font = component.getFont();
    if (font == null) return;
    float size = font.getSize2D();
    switch (style) {
      case LARGE -> size += 2;
      case SMALL -> size -= 2;
      case MINI -> size -= 4;
      case REGULAR -> { }
    }
    component.setFont(font.deriveFont(size));
  }

  /** The font of titled borders: the look and feel's, else the label font. */
  public static java.awt.Font getTitledBorderFont() {
    java.awt.Font font = javax.swing.UIManager.getFont("TitledBorder.font");
    return font != null ? font : javax.swing.UIManager.getFont("Label.font");
  }

  public static java.awt.Color getInactiveTextColor() {
    return java.awt.Color.GRAY;
  }

  public static java.awt.Color getTableBackground() {
    return java.awt.Color.WHITE;
  }

  public static @org.jetbrains.annotations.NotNull java.awt.Color getLabelForeground() {
    java.awt.Color color = javax.swing.UIManager.getColor("Label.foreground");
    return color != null ? color : java.awt.Color.BLACK;
  }

  /** A CSS rule giving the body the font, its size and the colour (link colour and unit are not used here). */
  public static @org.jetbrains.annotations.NotNull String getCssFontDeclaration(@org.jetbrains.annotations.NotNull java.awt.Font font,
                                                                               @org.jetbrains.annotations.Nullable java.awt.Color fgColor,
                                                                               @org.jetbrains.annotations.Nullable java.awt.Color linkColor,
                                                                               @org.jetbrains.annotations.Nullable String liImg) {
    String color = fgColor != null ? String.format("color: #%06x; ", fgColor.getRGB() & 0xFFFFFF) : "";
    return "<style>body { font-family: \"" + font.getFamily() + "\"; font-size: " + font.getSize() + "pt; " + color + "}</style>";
  }

  public static @org.jetbrains.annotations.NotNull java.awt.Color getLabelDisabledForeground() {
    java.awt.Color color = javax.swing.UIManager.getColor("Label.disabledForeground");
    return color != null ? color : java.awt.Color.GRAY;
  }

  /** The label text without its mnemonic marker: the first '&' is dropped. */
  public static @org.jetbrains.annotations.NotNull String replaceMnemonicAmpersand(@org.jetbrains.annotations.NotNull String value) {
    int index = value.indexOf('&');
    return index < 0 ? value : value.substring(0, index) + value.substring(index + 1);
  }

  /** The font of that size derived from the base font. */
  public static @org.jetbrains.annotations.NotNull java.awt.Font getFont(@org.jetbrains.annotations.NotNull FontSize size,
                                                                       @org.jetbrains.annotations.Nullable java.awt.Font base) {
    java.awt.Font font = base != null ? base : new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 13);
    return font.deriveFont(getFontSize(size));
  }

  /** The horizontal padding of list cells. */
  public static int getListCellHPadding() {
    return 7;
  }

  public static float getFontSize(FontSize size) {
    return size == FontSize.MINI ? 9f : size == FontSize.SMALL ? 11f : 13f;
  }

  private UIUtil() {
  }

  /** The font of labels (no UI here: none). */
  public static @org.jetbrains.annotations.Nullable java.awt.Font getLabelFont() {
    return null;
  }

  public static javax.swing.Icon getQuestionIcon() {
    return com.intellij.openapi.ui.Messages.getQuestionIcon();
  }

  public static boolean isUnderDarcula() {
    return false;
  }

  public static @org.jetbrains.annotations.NotNull java.awt.Color getTreeSelectionBorderColor() {
    return java.awt.Color.GRAY;
  }

  public static void drawDottedRectangle(java.awt.Graphics g, int x, int y, int x1, int y1) {
    g.drawRect(x, y, x1 - x, y1 - y);
  }

  /** The text without its mnemonic marker (the '&' or '_' before the mnemonic letter). */
  public static @org.jetbrains.annotations.NotNull String removeMnemonic(@org.jetbrains.annotations.NotNull String text) {
    return text.replaceFirst("[&_](?=.)", "");
  }

  public static @org.jetbrains.annotations.NotNull javax.swing.Icon getBalloonErrorIcon() {
    return com.intellij.openapi.util.IconLoader.getIcon("/general/balloonError.svg");
  }

  public static void invokeLaterIfNeeded(@org.jetbrains.annotations.NotNull Runnable runnable) {
    com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater(runnable);
  }

  public static void setEnabled(java.awt.Component component, boolean enabled, boolean recursively) {
    component.setEnabled(enabled);
    if (recursively && component instanceof java.awt.Container) {
      for (java.awt.Component child : ((java.awt.Container)component).getComponents()) {
        setEnabled(child, enabled, true);
      }
    }
  }

  public static void invokeAndWaitIfNeeded(@org.jetbrains.annotations.NotNull Runnable runnable) {
    runnable.run();
  }

  public static @org.jetbrains.annotations.NotNull String rightArrow() {
    return "\u2192";
  }

  public static <T> T invokeAndWaitIfNeeded(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Computable<T> computable) {
    return computable.compute();
  }
}
