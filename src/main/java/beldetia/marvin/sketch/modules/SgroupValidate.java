package beldetia.marvin.sketch.modules;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Which groups the selected atoms may make.
 */
public class SgroupValidate {

    /**
     * False when no atom is selected, or when the selection cuts an S-group.
     */
    public static boolean isCorrectGroupSelection(MolEditor medit) {
        Set<Integer> selected = medit.getSelectionDocument().getMainMoleculeGraph().getAtoms();
        if (selected.isEmpty()) {
            return false;
        }
        List<Sgroup> sgroups = medit.getMolecule().getSgroups();
        for (int i = 0; i < sgroups.size(); i++) {
            Set<Integer> atoms = sgroups.get(i).getSgroupGraph().getAtoms();
            int shared = 0;
            Iterator<Integer> it = atoms.iterator();
            while (it.hasNext()) {
                if (selected.contains(it.next())) {
                    shared++;
                }
            }
            //some shared, but neither holds the other
            if (shared > 0 && shared < atoms.size() && shared < selected.size()) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAllowedSgroupTypeToCreate(MolEditor medit, int code) {
        return isAllowedOver(medit.getSelectionDocument().getMainMoleculeGraph(), code);
    }

    public static boolean isAllowedSgroupTypeToChangeTo(MolEditor medit, int code,
            Sgroup sgroup) {
        return isAllowedOver(sgroup.getSgroupGraph(), code);
    }

    private static boolean isAllowedOver(SelectionMolecule atoms, int code) {
        //component 15, mixtures 16 and 17 only over atoms that no bond leaves
        return code < 15 || code > 17 || atoms.getCrossingBondCount() == 0;
    }

    /**
     * Superatom 0, multiple 1, SRU and range 2, component 13.
     */
    public static boolean canHaveSubScript(int type) {
        return type == 0 || type == 1 || type == 2 || type == 13;
    }

    /**
     * A polymer over atoms with a head and a tail bond.
     */
    public static boolean canHavePolymerSuperScript(SelectionMolecule atoms, int type) {
        return RepeatingUnitSgroup.isRepeatingUnitType(type) && atoms.getCrossingBondCount() >= 2;
    }
}
