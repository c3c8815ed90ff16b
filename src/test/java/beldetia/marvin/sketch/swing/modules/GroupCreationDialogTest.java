/*
 * Drives a group creation dialog through its command interface, as a sketch panel's owner would,
 * and checks the S-groups, R-groups and selection that the editor ends with. Each test opens the
 * modal dialog by a command posted with invokeLater, finds the new window by polling, then clicks,
 * chooses and types on the event thread through onEdt, so the test thread never blocks in the
 * modal loop. setUp builds a fresh molecule, editor, panel and module for each test, and tearDown
 * disposes every window.
 */
package beldetia.marvin.sketch.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ListWithDisabledItemsRenderer;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Drives the dialog as the owner of a sketch panel does, over a chain
 * 0-1-2-3-4-5 and a pair 6-7. Kind indexes are those of the type list.
 */
public class GroupCreationDialogTest {

    /**
     * Bonds 1-2 and 3-4 leave CHAIN_PART, so kinds that need a whole fragment are refused over it
     * while an SRU gets a head and a tail; no bond leaves PAIR.
     */
    private static final int[] CHAIN_PART = {2, 3};
    private static final int[] PAIR = {6, 7};

    private Molecule mol;
    private MolEditor editor;
    private SketchPanel panel;
    private GroupCreationDialog module;

    @Before
    public void setUp() {
        mol = new Molecule(new int[][]{{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {6, 7}});
        editor = new MolEditor(mol);
        panel = new SketchPanel(editor);
        // Gives the panel a Frame as its window ancestor, which SketchPanel's parent-window
        // methods look up; the frame is never shown.
        new JFrame().add(panel);
        module = new GroupCreationDialog();
        module.callback("setSketchPanel", panel);
        module.callback("mode", "create");
    }

    @After
    public void tearDown() {
        // Frees every window made during the test, including the unshown frame and any dialog that
        // a failing assertion left open.
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            windows[i].dispose();
        }
    }

    @Test
    public void makesEachKindOfGroupFromTheSelection() throws Exception {
        //typed text (null: the default), and the S-group type, subtype and subscript made
        String[] texts = {null, "3", null, null, null, null, null, null, null, null,
            null, null, "2", null, "1-5", "R4", "xy", "Ph", null};
        // Index i of the three arrays is kind i of the type list; type -1 is the R-group kind,
        // which adds an R-group definition and no S-group, so 19 kinds give 18 S-groups.
        int[][] made = {{11, 0}, {13, 0}, {5, 0}, {5, 1}, {5, 3}, {5, 2}, {6, 0}, {12, 0},
            {15, 0}, {4, 0}, {7, 0}, {3, 0}, {1, 0}, {9, 0}, {2, 0}, {-1, 0}, {2, 0}, {0, 0}, {8, 0}};
        String[] subscripts = {"", "c3", "", "", "", "", "", "", "", "", "", "", "2", "",
            "1-5", null, "xy", "Ph", ""};
        for (int i = 0; i < texts.length; i++) {
            JDialog d = fill(PAIR, i, texts[i]);
            // Kind 1 is the component; its On brackets choice is checked below as charge location
            // 2 on the second S-group.
            if (i == 1) {
                onEdt(clicking(all(d, AbstractButton.class, "On brackets").get(0)));
            }
            onEdt(clicking(button(d, "OK")));
        }
        List<Sgroup> sgroups = mol.getSgroups();
        assertEquals(18, sgroups.size());
        // k counts only kinds that made an S-group, so from the R-group kind at index 15 on it
        // stays one behind i.
        for (int i = 0, k = 0; i < made.length; i++) {
            if (made[i][0] >= 0) {
                Sgroup sg = sgroups.get(k++);
                assertEquals("kind " + i, made[i][0], sg.getType());
                assertEquals("kind " + i, made[i][1], sg.getSubType());
                assertEquals("kind " + i, subscripts[i], sg.getSubscript());
                // A superatom has no brackets and every other S-group a pair, as the Sgroup
                // constructor adds them.
                assertEquals("kind " + i, made[i][0] == 0 ? 0 : 2, sg.getBracketCount());
                assertEquals("[6, 7]", sg.getSgroupGraph().toString());
            }
        }
        assertEquals(2, sgroups.get(1).getChargeLocation());
        assertEquals("[[6, 7]]", mol.getRgroups().get(4).toString());

        // The new SRU lands at index 18, after the 18 groups made above.
        JDialog d = fill(CHAIN_PART, 16, "xy");
        // Combo 1 holds the connectivity and combo 2 the bracket shape; index 3 comes back as
        // connectivity 1 with flipped set, index 1 as bracket type 0.
        onEdt(choosing(combo(d, 1), 3)); //head-to-head flipped
        onEdt(choosing(combo(d, 2), 1)); //round
        onEdt(clicking(button(d, "OK")));
        RepeatingUnitSgroup sru = (RepeatingUnitSgroup) sgroups.get(18);
        assertEquals(1, sru.getConnectivity());
        assertTrue(sru.isFlipped());
        assertEquals(0, sru.getBrackets().get(0).getType());
    }

    @Test
    public void selectionModeMakesAnSru() throws Exception {
        module.callback("mode", "selection");
        onEdt(clicking(button(fill(CHAIN_PART, 16, "n"), "OK")));
        Sgroup sg = mol.getSgroups().get(0);
        assertEquals(2, sg.getType());
        assertEquals("n", sg.getSubscript());
    }

    @Test
    public void anEmptyOrCuttingSelectionIsRefused() throws Exception {
        // A superatom over atoms 1 and 2 makes CHAIN_PART cut it: atom 2 is shared, but neither
        // set holds the other, so the selection fails like the empty one.
        editor.select(new int[]{1, 2});
        editor.edit(10, "Ph");
        int[][] selections = {{}, CHAIN_PART};
        for (int i = 0; i < selections.length; i++) {
            editor.select(selections[i]);
            JDialog w = show();
            // A message pane opens instead; its OK adds no group and leaves the selection empty.
            assertEquals(1, all(w, JOptionPane.class, null).size());
            onEdt(clicking(button(w, "OK")));
            assertEquals(1, mol.getSgroups().size());
            assertTrue(editor.getSelectionDocument().getMainMoleculeGraph().getAtoms().isEmpty());
        }
    }

    @Test
    public void kindsNotAllowedAreGreyed() throws Exception {
        // Disabled kinds go by resource key; the test expects rangeGroup to grey index 14 and
        // RGROUP_GROUP index 15.
        panel.getDisabledGroupTypes().add("rangeGroup");
        panel.getDisabledGroupTypes().add(GroupCreationDialog.RGROUP_GROUP);
        // Group type 19 would preselect index 14, as groupTypeCommandPreselectsTheRangeGroup
        // shows; with it disabled the test expects index 0.
        module.callback("groupType", 19);
        editor.select(CHAIN_PART);
        JDialog d = show();
        JComboBox types = combo(d, 0);
        ListWithDisabledItemsRenderer r = (ListWithDisabledItemsRenderer) types.getRenderer();
        assertFalse(r.isEnabled(1)); //component: bonds leave the selection
        assertFalse(r.isEnabled(14));
        assertFalse(r.isEnabled(15));
        assertTrue(r.isEnabled(16));
        assertEquals(0, types.getSelectedIndex());
        // Choosing a disabled kind is undone, so the selection stays on index 0.
        onEdt(choosing(types, 1));
        assertEquals(0, types.getSelectedIndex());
        onEdt(clicking(button(d, "Cancel")));

        // With creation checks off the component is enabled over CHAIN_PART, while kinds on the
        // panel's disabled list stay greyed.
        panel.getUserSettings().setValidateSgroupsAtCreation(false);
        editor.select(CHAIN_PART);
        r = (ListWithDisabledItemsRenderer) combo(show(), 0).getRenderer();
        assertTrue(r.isEnabled(1));
        assertFalse(r.isEnabled(14));
        assertFalse(r.isEnabled(15));
    }

    @Test
    public void okIsEnabledOnlyForAValidSubscript() throws Exception {
        //kind, typed text, OK enabled
        Object[][] cases = {{17, "Ph", true}, {17, " Ph", false}, {12, "2", true},
            {12, "0", false}, {14, "1-5, 7", true}, {14, "n", false}, {16, "n", true},
            {16, "3", false}, {15, "R0", true}, {15, "0 ", false}, {15, "R", true}, {15, "Rx", false},
            {1, "none", true}, {1, "-1", false}};
        editor.select(PAIR);
        // One dialog stays open over all cases, so each case starts from the previous one's kind
        // and text.
        JDialog d = show();
        for (int i = 0; i < cases.length; i++) {
            onEdt(choosing(combo(d, 0), (Integer) cases[i][0]));
            onEdt(typing(field(d), (String) cases[i][1], KeyEvent.VK_A));
            assertEquals("case " + i, cases[i][2], button(d, "OK").isEnabled());
        }
    }

    @Test
    public void editShowsTheGroupAndOkReplacesIt() throws Exception {
        editor.select(CHAIN_PART);
        // Code 18 reads 0 as round brackets, hhf as the connectivity and xy as the subscript; code
        // 15 reads 1 as square brackets, skips the c, and stores order number 3 as "c3" with
        // charge location 2.
        editor.edit(18, "0hhfxy"); //round, head-to-head flipped
        editor.select(PAIR);
        editor.edit(15, "1c32"); //order number 3, charge on brackets
        Sgroup sru = mol.getSgroups().get(0);
        // The edit command opens the dialog on an existing group, with its kind, text and choices
        // read back from it.
        JDialog d = open(callback("edit", sru));
        assertEquals(16, combo(d, 0).getSelectedIndex());
        assertEquals("xy", field(d).getText());
        assertEquals(3, combo(d, 1).getSelectedIndex());
        assertEquals(1, combo(d, 2).getSelectedIndex());
        onEdt(typing(field(d), "n", KeyEvent.VK_N));
        onEdt(clicking(button(d, "OK")));
        RepeatingUnitSgroup replaced = (RepeatingUnitSgroup) mol.getSgroups().get(0);
        assertEquals("n", replaced.getSubscript());
        assertEquals(1, replaced.getConnectivity());
        assertEquals(0, replaced.getBrackets().get(0).getType());
        // replaceGroup builds the new group over the old one's SelectionMolecule, so the atom set
        // is the same object and the group keeps index 0.
        assertEquals(sru.getSgroupGraph(), replaced.getSgroupGraph());

        d = open(callback("edit", mol.getSgroups().get(1)));
        assertEquals(1, combo(d, 0).getSelectedIndex());
        // The field shows the order number without the c of the stored subscript.
        assertEquals("3", field(d).getText());
        assertTrue(all(d, AbstractButton.class, "On brackets").get(0).isSelected());
        onEdt(clicking(all(d, AbstractButton.class, "On atoms").get(0)));
        onEdt(clicking(button(d, "OK")));
        assertEquals("c3", mol.getSgroups().get(1).getSubscript());
        assertEquals(1, mol.getSgroups().get(1).getChargeLocation());
        // Both edits replaced in place, so the count stays at 2.
        assertEquals(2, mol.getSgroups().size());
    }

    @Test
    public void cancelEscapeAndClosingMakeNothing() throws Exception {
        // Each pass must leave no S-group, so the same checks hold on all three passes.
        for (int way = 0; way < 3; way++) {
            final JDialog d = fill(CHAIN_PART, 17, "Ph");
            onEdt(choosing(combo(d, 0), 12)); //remembers "Ph" for the superatom
            if (way == 0) {
                onEdt(clicking(button(d, "Cancel")));
            } else if (way == 1) {
                onEdt(typing(field(d), null, KeyEvent.VK_ESCAPE));
            } else {
                onEdt(new Runnable() {

                    public void run() {
                        d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
                    }
                });
            }
            assertFalse(d.isShowing());
            assertTrue(mol.getSgroups().isEmpty());
            assertTrue(editor.getSelectionDocument().getMainMoleculeGraph().getAtoms().isEmpty());
            editor.select(CHAIN_PART);
            JDialog again = show();
            // After each way out, the next show offers kind 17 and the text noname, not the kind
            // 12 chosen or the Ph typed before it.
            assertEquals(17, combo(again, 0).getSelectedIndex());
            assertEquals("noname", field(again).getText());
            onEdt(clicking(button(again, "Cancel")));
        }
    }

    @Test
    public void helpShowsTheSuperatomHelp() throws Exception {
        editor.select(CHAIN_PART);
        // Help opens a second modal window over the dialog, which open finds as the newest showing
        // JDialog.
        JOptionPane help = (JOptionPane) all(open(clicking(button(show(), "Help"))),
                JOptionPane.class, null).get(0);
        // ResourceBundle.getBundle throws MissingResourceException if no bundle has the dialog
        // class's name.
        assertEquals(ResourceBundle.getBundle(GroupCreationDialog.class.getName())
                .getString("subscriptHelp"), help.getMessage());
    }

    @Test
    public void groupTypeCommandPreselectsTheRangeGroup() throws Exception {
        module.callback("groupType", 19);
        editor.select(CHAIN_PART);
        JDialog d = show();
        assertEquals(14, combo(d, 0).getSelectedIndex());
        assertEquals("3", field(d).getText());
    }

    @Test
    public void nextComponentOrderNumberIsProposed() throws Exception {
        // A component with order number 3 is stored as c3; a new show over the whole chain, which
        // no bond leaves, proposes 4.
        onEdt(clicking(button(fill(PAIR, 1, "3"), "OK")));
        editor.select(new int[]{0, 1, 2, 3, 4, 5});
        assertEquals("4", field(show()).getText());
    }

    @Test
    public void aWrittenModuleWorksOnItsCopyOfThePanel() throws Exception {
        editor.select(CHAIN_PART);
        onEdt(clicking(button(show(), "Cancel")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Module and panel go into one stream, so references between them are read back to one
        // shared copy of panel, editor and molecule.
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(module);
        out.writeObject(panel);
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        module = (GroupCreationDialog) in.readObject();
        panel = (SketchPanel) in.readObject();
        panel.getEditor().select(PAIR);
        onEdt(clicking(button(show(), "OK")));
        assertEquals(1, panel.getEditor().getMolecule().getSgroups().size());
        // The group lands only in the copy's molecule; mol, the one set in setUp, stays empty.
        assertTrue(mol.getSgroups().isEmpty());
        panel.getEditor().select(PAIR);
        JDialog d = show();
        onEdt(typing(field(d), null, KeyEvent.VK_ESCAPE));
        assertFalse(d.isShowing());
    }

    @Test
    public void showAfterACancelledEditMakesANewGroup() throws Exception {
        editor.select(CHAIN_PART);
        editor.edit(10, "Ph");
        // An edit dialog opened and cancelled; mode is then set back to create.
        onEdt(clicking(button(open(callback("edit", mol.getSgroups().get(0))), "Cancel")));
        module.callback("mode", "create");
        editor.select(PAIR);
        onEdt(clicking(button(show(), "OK")));
        // OK adds a second group rather than replacing the superatom that was being edited.
        assertEquals(2, mol.getSgroups().size());
    }

    /**
     * Leaves the dialog open with the kind chosen by its type list index and, unless text is null,
     * the text typed, for the caller to finish.
     */
    private JDialog fill(int[] atoms, int kind, String text) throws Exception {
        editor.select(atoms);
        JDialog d = show();
        onEdt(choosing(combo(d, 0), kind));
        if (text != null) {
            onEdt(typing(field(d), text, KeyEvent.VK_A));
        }
        return d;
    }

    private JDialog show() throws Exception {
        return open(callback("show", null));
    }

    /**
     * Wraps a module command so that open can post it to the event thread.
     */
    private Runnable callback(final String cmd, final Object attachment) {
        return new Runnable() {

            public void run() {
                module.callback(cmd, attachment);
            }
        };
    }

    /**
     * Starts the action and returns the modal window that it opens.
     */
    private static JDialog open(Runnable action) throws Exception {
        // Windows already showing are noted so that an older dialog is not taken for the new one.
        List<Window> before = new ArrayList<Window>();
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (windows[i].isShowing()) {
                before.add(windows[i]);
            }
        }
        // invokeLater, not invokeAndWait: a modal dialog's setVisible returns only once it closes,
        // as SketchPanel.showWindow notes, so waiting would block the test thread for good.
        SwingUtilities.invokeLater(action);
        // 200 polls of 50 ms give the window about 10 seconds to appear.
        for (int k = 0; k < 200; k++) {
            windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i] instanceof JDialog && windows[i].isShowing()
                        && !before.contains(windows[i])) {
                    return (JDialog) windows[i];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window opened");
    }

    /**
     * Runs the action on the event thread, then waits for the owner's
     * command that a closing dialog ends.
     */
    private static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
        // The empty call returns only after every event queued before it, including those the
        // action posted, has been handled.
        SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
            }
        });
    }

    private static Runnable clicking(final AbstractButton button) {
        return new Runnable() {

            public void run() {
                button.doClick();
            }
        };
    }

    private static Runnable choosing(final JComboBox box, final int index) {
        return new Runnable() {

            public void run() {
                box.setSelectedIndex(index);
            }
        };
    }

    /**
     * Sets the text, unless null, and releases the key in the field.
     */
    private static Runnable typing(final JTextField field, final String text, final int key) {
        return new Runnable() {

            public void run() {
                if (text != null) {
                    field.setText(text);
                }
                // The event carries CHAR_UNDEFINED, so listeners see only the key code, such as
                // VK_A or VK_ESCAPE.
                field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, key,
                        KeyEvent.CHAR_UNDEFINED));
            }
        };
    }

    /**
     * Combos count in depth-first order: in these dialogs 0 is the type list, 1 the connectivity
     * and 2 the bracket shape.
     */
    private static JComboBox combo(JDialog d, int n) {
        return all(d, JComboBox.class, null).get(n);
    }

    private static JTextField field(JDialog d) {
        return all(d, JTextField.class, null).get(0);
    }

    private static AbstractButton button(JDialog d, String text) {
        return all(d, AbstractButton.class, text).get(0);
    }

    /**
     * The components of that class below c, with that text unless null.
     */
    private static <T> List<T> all(Container c, Class<T> cls, String text) {
        List<T> found = new ArrayList<T>();
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            // A non-null text casts each match to AbstractButton, so text may be given only for
            // button classes.
            if (cls.isInstance(children[i]) && (text == null
                    || text.equals(((AbstractButton) children[i]).getText()))) {
                found.add(cls.cast(children[i]));
            }
            // The search goes into every container, matches included, depth first, which fixes the
            // indexes that combo and field use.
            if (children[i] instanceof Container) {
                found.addAll(all((Container) children[i], cls, text));
            }
        }
        return found;
    }
}
