/*
 * Checks how MolEditor.edit numbers R-groups and stores component order numbers, and that
 * replaceGroup swaps a group in place.
 */
package beldetia.marvin.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

public class MolEditorTest {

    private final Molecule mol = new Molecule(new int[][]{{0, 1}, {1, 2}, {6, 7}});
    private final MolEditor editor = new MolEditor(mol);

    @Test
    public void rgroupNumbersAndComponentOrderNumbers() {
        String[] rnumbers = {"", "", "R1"};
        for (int i = 0; i < rnumbers.length; i++) {
            editor.select(new int[]{i});
            // Two empty numbers take R1 and then R2, the lowest unused each time; "R1" then adds
            // atom 2 as a second member of R1.
            editor.edit(14, rnumbers[i]);
        }
        assertEquals("{1=[[0], [2]], 2=[[1]]}", mol.getRgroups().toString());

        editor.select(new int[]{6, 7});
        // Bracket digit 1, the c skipped, 2 as the order number and the last 2 as the charge
        // location; stored as "c2".
        editor.edit(15, "1c22"); //order number 2
        assertEquals("c2", mol.getSgroups().get(0).getSubscript());
        Sgroup unordered = editor.replaceGroup(mol.getSgroups().get(0), 13, 0, "none", "htn", 1, 1);
        assertFalse(unordered.isOrderedComponentSgroup());
        assertEquals(unordered, mol.getSgroups().get(0));
        assertEquals(1, mol.getSgroups().size());
    }
}
