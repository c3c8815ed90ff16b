package beldetia.struc;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * A set of atoms of a structure, which knows the bonds crossing its border.
 */
public class SelectionMolecule implements Serializable {

    private final Molecule molecule;
    private final TreeSet<Integer> atoms = new TreeSet<Integer>();

    public SelectionMolecule(Molecule molecule, int[] atoms) {
        this.molecule = molecule;
        for (int i = 0; i < atoms.length; i++) {
            this.atoms.add(atoms[i]);
        }
    }

    public TreeSet<Integer> getAtoms() {
        return atoms;
    }

    /**
     * The number of bonds with one atom inside the set and the other outside.
     */
    public int getCrossingBondCount() {
        int[][] bonds = molecule.getBonds();
        int count = 0;
        for (int i = 0; i < bonds.length; i++) {
            if (atoms.contains(bonds[i][0]) != atoms.contains(bonds[i][1])) {
                count++;
            }
        }
        return count;
    }

    public String toString() {
        return atoms.toString();
    }
}
