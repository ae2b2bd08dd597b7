// Stand-in for the host: the places actions are shown in.
package com.intellij.openapi.actionSystem;

public final class ActionPlaces {
  public static final String UNKNOWN = "unknown";

  /** Context menus and popups are named "...Popup". */
  public static boolean isPopupPlace(String place) {
    return place != null && place.endsWith("Popup");
  }
}
