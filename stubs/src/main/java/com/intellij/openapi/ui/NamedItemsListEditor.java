// Stand-in for the host: a master-details page editing a list of named items (headless: the items are kept, no forms are shown).
package com.intellij.openapi.ui;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.util.Cloner;
import com.intellij.openapi.util.Factory;
import gnu.trove.Equality;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class NamedItemsListEditor<T> extends MasterDetailsComponent {
  private final List<T> myOriginalItems;
  private final List<T> myItems = new ArrayList<>();
  private final Map<T, UnnamedConfigurable> myConfigurables = new LinkedHashMap<>();
  private T mySelectedItem;

  /**
   * Only the list is kept: the namer, factory, cloner and equality are ignored, and reset copies
   * the items as they are, with no forms.
   */
  protected NamedItemsListEditor(Namer<T> namer, Factory<T> factory, Cloner<T> cloner, Equality<T> comparer, List<T> items) {
    myOriginalItems = items;
  }

  protected abstract UnnamedConfigurable createConfigurable(T item);

  public UnnamedConfigurable getItemConfigurable(T item) {
    return myConfigurables.get(item);
  }

  public List<T> getItems() {
    return myItems;
  }

  public List<T> getCurrentItems() {
    return myItems;
  }

  public Object getSelectedItem() {
    return mySelectedItem;
  }

  public void selectItem(T item) {
    mySelectedItem = item;
  }

  public void onItemCreated(T item) {
    myItems.add(item);
    myConfigurables.put(item, createConfigurable(item));
  }

  protected void onItemDeleted(Object item) {
    myItems.remove(item);
    myConfigurables.remove(item);
  }

  @Override
  public void reset() {
    myItems.clear();
    myConfigurables.clear();
    myItems.addAll(myOriginalItems);
  }
}
