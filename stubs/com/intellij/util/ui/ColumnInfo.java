// Stand-in for the IntelliJ Platform: ColumnInfo, a column of a ListTableModel. Java like the original, so that
// Kotlin overrides may take the item as nullable or not (platform types).
package com.intellij.util.ui;

import java.util.Comparator;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class ColumnInfo<Item, Aspect> {
  public static final ColumnInfo[] EMPTY_ARRAY = new ColumnInfo[0];
  private String myName;

  public ColumnInfo(String name) { myName = name; }

  public String getName() { return myName; }
  public void setName(String name) { myName = name; }
  public abstract Aspect valueOf(Item item);
  /** Compares items (not values); null: sorted by the values. */
  public Comparator<Item> getComparator() { return null; }
  public boolean isSortable() { return true; }
  public Class<?> getColumnClass() { return String.class; }
  public boolean isCellEditable(Item item) { return false; }
  public void setValue(Item item, Aspect value) { }
  public TableCellRenderer getRenderer(Item item) { return null; }
  public TableCellRenderer getCustomizedRenderer(Item item, TableCellRenderer renderer) { return renderer; }
  public TableCellEditor getEditor(Item item) { return null; }
  public String getMaxStringValue() { return null; }
  public String getPreferredStringValue() { return null; }
  public int getAdditionalWidth() { return 0; }
  public int getWidth(JTable table) { return -1; }
  public String getTooltipText() { return null; }

  @Override
  public String toString() { return getName(); }
}
