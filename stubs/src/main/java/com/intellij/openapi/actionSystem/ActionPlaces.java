// Stand-in for the host: the places actions are shown in.
package com.intellij.openapi.actionSystem;

public final class ActionPlaces {
  /** Context menus and popups are named "...Popup". */
  public static boolean isPopupPlace(String place) {
    return place != null && place.endsWith("Popup");
  }
}
