package beldetia.marvin.common.swing;

import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Base of the panels that show a structure.
 */
public class MolPanel extends JPanel {

    /**
     * @throws java.util.MissingResourceException when there is no such bundle
     */
    public static ResourceBundle getResourceBundle(String baseName) {
        return ResourceBundle.getBundle(baseName);
    }
}
