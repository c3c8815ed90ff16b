/*
 * Checks SgroupValidate's selection, kind and polymer superscript rules, with the groups made
 * through MolEditor.edit.
 */
package beldetia.marvin.sketch.modules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

/**
 * The rules over a chain 0-1-2-3-4-5 and a pair 6-7, with a superatom over 1-3.
 */
public class SgroupValidateTest {

    private final Molecule mol = new Molecule(new int[][]{{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {6, 7}});
    private final MolEditor editor = new MolEditor(mol);

    private boolean correct(int[] atoms) {
        editor.select(atoms);
        return SgroupValidate.isCorrectGroupSelection(editor);
    }

    @Test
    public void aSelectionMayHoldOrLieInsideAGroupButNotCutIt() {
        editor.select(new int[]{1, 2, 3});
        // Code 10 makes a superatom with subscript Ph over atoms 1 to 3.
        editor.edit(10, "Ph");
        // {2, 3} shares 2 atoms, all of its own, and {0..4} shares all 3 of the group's, so both
        // pass; {3, 4} shares 1 of its 2 and 1 of the group's 3, so it cuts it.
        assertTrue(correct(new int[]{2, 3}));
        assertTrue(correct(new int[]{0, 1, 2, 3, 4}));
        assertTrue(correct(new int[]{6, 7}));
        assertFalse(correct(new int[]{3, 4}));
        assertFalse(correct(new int[]{}));
    }

    @Test
    public void componentsAndMixturesOnlyOverWholeFragments() {
        editor.select(new int[]{6, 7});
        editor.edit(17, "1");
        Sgroup mixture = mol.getSgroups().get(0);
        // Bond 1-2 leaves {0, 1}, so codes 15 to 17 are refused for it, yet allowed as a change of
        // the mixture over the pair; code 18 is not checked.
        editor.select(new int[]{0, 1});
        for (int code = 15; code <= 17; code++) {
            assertFalse(SgroupValidate.isAllowedSgroupTypeToCreate(editor, code));
            assertTrue(SgroupValidate.isAllowedSgroupTypeToChangeTo(editor, code, mixture));
        }
        assertTrue(SgroupValidate.isAllowedSgroupTypeToCreate(editor, 18));
    }

    @Test
    public void aPolymerSuperscriptNeedsAHeadAndATail() {
        SelectionMolecule middle = new SelectionMolecule(mol, new int[]{2, 3});
        // Bonds 1-2 and 3-4 leave {2, 3}, enough for type 5; type 12 is no repeating unit, and
        // only one bond leaves {0, 1}.
        assertTrue(SgroupValidate.canHavePolymerSuperScript(middle, 5));
        assertFalse(SgroupValidate.canHavePolymerSuperScript(middle, 12));
        assertFalse(SgroupValidate.canHavePolymerSuperScript(
                new SelectionMolecule(mol, new int[]{0, 1}), 2));
    }
}
