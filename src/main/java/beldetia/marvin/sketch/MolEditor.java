package beldetia.marvin.sketch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import beldetia.marvin.sketch.modules.SgroupValidate;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Holds the structure and the selection, and makes and replaces its groups.
 */
public class MolEditor implements Serializable {

    //S-group type and subtype of each group code from 10 to 31; -1: none (12, 13 unused, 14 R-group)
    private static final int[][] SGROUP_TYPES = {{0, 0}, {1, 0}, {-1, 0}, {-1, 0},
        {-1, 0}, {13, 0}, {8, 0}, {9, 0}, {2, 0}, {2, 0}, {11, 0}, {5, 0}, {5, 1},
        {5, 3}, {5, 2}, {6, 0}, {12, 0}, {15, 0}, {4, 0}, {7, 0}, {3, 0}, {2, 0}};

    private final Molecule molecule;
    private SelectionMolecule selection;
    private final List<Molecule> history = new ArrayList<Molecule>();

    public MolEditor(Molecule molecule) {
        this.molecule = molecule;
        unselect();
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public void select(int[] atoms) {
        selection = new SelectionMolecule(molecule, atoms);
    }

    public void unselect() {
        select(new int[0]);
    }

    public MDocument getSelectionDocument() {
        return new MDocument(selection);
    }

    /**
     * Makes a group of the selected atoms, then clears the selection.
     * @param code group code, 10 to 31
     * @param expr the bracket digit (1 or 0), the connectivity code, the
     * subscript ("c" and the order number for a component) and the charge
     * location digit, each where the code has one; for code 14 the R number
     */
    public void edit(int code, String expr) {
        int begin = 0;
        int end = expr.length();
        int bracketType = 1;
        int chargeLocation = 0;
        String connectivity = "";
        int type = SGROUP_TYPES[code - 10][0];
        if (code == 11 || code >= 15) {
            bracketType = expr.charAt(0) - '0';
            begin = 1;
        }
        if (code == 15 || code == 26 || code == 28 || code == 30) {
            end--;
            chargeLocation = expr.charAt(end) - '0';
        }
        if (code == 15) {
            begin++; //the "c" of a component
        }
        if (RepeatingUnitSgroup.isRepeatingUnitType(type)) {
            connectivity = expr.substring(begin, begin + 3);
            begin += 3;
        }
        String subscript = expr.substring(begin, end);
        if (code == 14) {
            addRgroupMember(subscript);
        } else {
            molecule.getSgroups().add(createSgroup(selection, type,
                    SGROUP_TYPES[code - 10][1], subscript, connectivity, chargeLocation, bracketType));
        }
        unselect();
        historize();
    }

    /**
     * Puts a new group over the atoms of the old one, in its place.
     */
    public Sgroup replaceGroup(Sgroup old, int type, int subType, String subscriptText,
            String connectivityCode, int chargeLocation, int bracketType) {
        Sgroup sg = createSgroup(old.getSgroupGraph(), type, subType, subscriptText,
                connectivityCode, chargeLocation, bracketType);
        List<Sgroup> sgroups = molecule.getSgroups();
        sgroups.set(sgroups.indexOf(old), sg);
        return sg;
    }

    /**
     * Records an undo step: the groups as they are now.
     */
    public void historize() {
        history.add(new Molecule(molecule));
    }

    private Sgroup createSgroup(SelectionMolecule atoms, int type, int subType,
            String subscript, String connectivity, int chargeLocation, int bracketType) {
        if (!SgroupValidate.canHaveSubScript(type)) {
            subscript = "";
        } else if (type == 13) {
            //component: order number n stored as "cn", "none" or "" as none
            subscript = subscript.equals("none") || subscript.isEmpty() ? "" : "c" + subscript;
        }
        if (type != 3 && type != 4 && type != 12 && type != 13) {
            chargeLocation = 0; //only monomer, mer, generic and component have one
        }
        if (RepeatingUnitSgroup.isRepeatingUnitType(type)) {
            return new RepeatingUnitSgroup(type, subType, subscript, atoms,
                    chargeLocation, bracketType, connectivity);
        }
        return new Sgroup(type, subType, subscript, atoms, chargeLocation, bracketType);
    }

    /**
     * Adds the selection as a member of R-group Rn.
     * @param text n, with or without "R"; empty: the lowest number not yet used
     */
    private void addRgroupMember(String text) {
        TreeMap<Integer, List<SelectionMolecule>> rgroups = molecule.getRgroups();
        if (text.startsWith("R")) {
            text = text.substring(1);
        }
        int number = 1;
        if (!text.isEmpty()) {
            number = Integer.parseInt(text.trim());
        } else {
            while (rgroups.containsKey(number)) {
                number++;
            }
        }
        List<SelectionMolecule> members = new ArrayList<SelectionMolecule>();
        if (rgroups.containsKey(number)) {
            members.addAll(rgroups.get(number));
        }
        members.add(selection);
        rgroups.put(number, members);
    }
}
