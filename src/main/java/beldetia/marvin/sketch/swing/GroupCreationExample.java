/*
 * Opens the group dialog from the command line. It builds a six-atom chain and a separate two-atom
 * pair, then selects the atom numbers given as arguments. It sets the panel's validation flag and
 * disabled group types from system properties. It then drives the dialog through named callbacks
 * on the event thread and prints the groups, then passes the last group to the dialog's edit
 * command and prints them again.
 */
package beldetia.marvin.sketch.swing;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.modules.GroupCreationDialog;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;

/**
 * Does the host's part: a chain 0-1-2-3-4-5 and a pair 6-7, the atoms given
 * as arguments selected, and the group dialog on them; prints the groups.
 * Usage: [selection] atom...
 * -DvalidateSgroupsAtCreation=false, -DdisabledGroupTypes=key,key
 */
public class GroupCreationExample {

    public static void main(String[] args) throws Exception {
        // A leading "selection" word sets the mode and is skipped, so "selection 2 3" selects
        // atoms {2, 3}.
        boolean selectionMode = args.length > 0 && args[0].equals("selection");
        int first = selectionMode ? 1 : 0;
        int[] atoms = new int[args.length - first];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = Integer.parseInt(args[first + i]);
        }
        // Selecting 2 and 3 crosses bonds 1-2 and 3-4, a count of 2; selecting 6 and 7 crosses
        // none.
        final Molecule mol = new Molecule(new int[][]{{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {6, 7}});
        MolEditor editor = new MolEditor(mol);
        editor.select(atoms);
        final SketchPanel panel = new SketchPanel(editor);
        // Validation stays on unless the property is exactly "false".
        panel.getUserSettings().setValidateSgroupsAtCreation(
                !"false".equals(System.getProperty("validateSgroupsAtCreation")));
        String disabled = System.getProperty("disabledGroupTypes", "");
        // An unset property gives no keys; each key is trimmed, so "a, b" adds "a" and "b".
        String[] keys = MStringTokenizer.convertToArray(disabled);
        for (int i = 0; i < keys.length; i++) {
            panel.getDisabledGroupTypes().add(keys[i]);
        }
        final GroupCreationDialog module = new GroupCreationDialog();
        module.callback("setSketchPanel", panel);
        module.callback("mode", selectionMode ? "selection" : "create");
        // The main thread waits here until the frame has been shown, used and disposed.
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
                JFrame frame = new JFrame("Sketch");
                frame.add(panel);
                frame.setSize(400, 300);
                frame.setVisible(true);
                module.callback("show", null);
                System.out.print(mol);
                if (!mol.getSgroups().isEmpty()) {
                    module.callback("edit", mol.getSgroups().get(mol.getSgroups().size() - 1));
                    System.out.println("after edit:");
                    System.out.print(mol);
                }
                frame.dispose();
            }
        });
    }
}
