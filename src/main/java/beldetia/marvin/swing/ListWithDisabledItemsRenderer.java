/*
 * Greys list items by index: the owner sets a flag per item, all true at first, and each cell is
 * drawn enabled or disabled by its flag.
 */
package beldetia.marvin.swing;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List cell renderer that draws the disabled items greyed.
 */
public class ListWithDisabledItemsRenderer extends DefaultListCellRenderer {

    private final boolean[] enabled;

    public ListWithDisabledItemsRenderer(int itemCount) {
        enabled = new boolean[itemCount];
        for (int i = 0; i < itemCount; i++) {
            enabled[i] = true;
        }
    }

    public void setEnabled(int index, boolean e) {
        enabled[index] = e;
    }

    public boolean isEnabled(int index) {
        return enabled[index];
    }

    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        //index -1 is the combo box's own display
        boolean e = index < 0 || enabled[index];
        // Passing isSelected && e keeps a disabled item from being highlighted.
        super.getListCellRendererComponent(list, value, index, isSelected && e, cellHasFocus);
        setEnabled(e);
        return this;
    }
}
