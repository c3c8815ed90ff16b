package beldetia.marvin.sketch.swing;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;

/**
 * The sketch panel: its editor, its owner's settings and the windows of its
 * modules. The drawing of the structure is not part of this project: it
 * draws nothing.
 */
public class SketchPanel extends MolPanel {

    private final MolEditor editor;
    private final UserSettings userSettings = new UserSettings();
    //resource keys of the group creation dialog, such as GroupCreationDialog.RGROUP_GROUP
    private final List<String> disabledGroupTypes = new ArrayList<String>();

    public SketchPanel(MolEditor editor) {
        this.editor = editor;
    }

    public MolEditor getEditor() {
        return editor;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public List<String> getDisabledGroupTypes() {
        return disabledGroupTypes;
    }

    public boolean isParentWindowDialog() {
        return SwingUtilities.getWindowAncestor(this) instanceof Dialog;
    }

    public Dialog getParentDialog() {
        return (Dialog) SwingUtilities.getWindowAncestor(this);
    }

    public Frame getParentFrame() {
        return (Frame) SwingUtilities.getWindowAncestor(this);
    }

    /**
     * Shows a module's modal dialog; returns when it is closed.
     */
    public void showWindow(JDialog dialog) {
        dialog.setVisible(true);
    }

    public void closeGroupCreationDialog(JDialog dialog) {
        dialog.setVisible(false);
        dialog.dispose();
    }
}
