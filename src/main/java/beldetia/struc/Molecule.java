package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The structure being edited: atoms numbered from 0 and the bonds between
 * them, its S-groups and its R-group definitions. It has no coordinates.
 */
public class Molecule implements Serializable {

    private final int[][] bonds;
    private final List<Sgroup> sgroups = new ArrayList<Sgroup>();
    //R number to the atom sets of its members; a member list is not changed once put
    private final TreeMap<Integer, List<SelectionMolecule>> rgroups =
            new TreeMap<Integer, List<SelectionMolecule>>();

    /**
     * @param bonds the two atoms of each bond
     */
    public Molecule(int[][] bonds) {
        this.bonds = bonds;
    }

    /**
     * A copy of the groups and R-group definitions as they are now.
     */
    public Molecule(Molecule mol) {
        bonds = mol.bonds;
        sgroups.addAll(mol.sgroups);
        rgroups.putAll(mol.rgroups);
    }

    public int[][] getBonds() {
        return bonds;
    }

    public List<Sgroup> getSgroups() {
        return sgroups;
    }

    public TreeMap<Integer, List<SelectionMolecule>> getRgroups() {
        return rgroups;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sgroups.size(); i++) {
            sb.append("S-group ").append(sgroups.get(i)).append('\n');
        }
        Iterator<Map.Entry<Integer, List<SelectionMolecule>>> it = rgroups.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, List<SelectionMolecule>> e = it.next();
            sb.append("R-group R").append(e.getKey()).append(" members ").append(e.getValue()).append('\n');
        }
        return sb.toString();
    }
}
