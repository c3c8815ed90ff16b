package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;

import beldetia.struc.graphics.MBracket;

/**
 * An S-group: a kind, a subscript and brackets over a set of atoms.
 * Types: 0 superatom, 1 multiple, 2 SRU, 3 monomer, 4 mer, 5 copolymer,
 * 6 crosslink, 7 modification, 8 unordered mixture, 9 ordered mixture,
 * 11 any polymer, 12 generic, 13 component, 15 graft.
 */
public class Sgroup implements Serializable {

    private final int type;
    private final int subType;
    private final String subscript;
    private final SelectionMolecule atoms;
    private final int chargeLocation;
    private final ArrayList<MBracket> brackets = new ArrayList<MBracket>();

    /**
     * @param chargeLocation 1 or 2; 0: none
     */
    public Sgroup(int type, int subType, String subscript, SelectionMolecule atoms,
            int chargeLocation, int bracketType) {
        this.type = type;
        this.subType = subType;
        this.subscript = subscript;
        this.atoms = atoms;
        this.chargeLocation = chargeLocation;
        if (type != 0) {
            //superatoms have no brackets, every other group a pair
            brackets.add(new MBracket(bracketType));
            brackets.add(new MBracket(bracketType));
        }
    }

    public int getType() {
        return type;
    }

    public int getSubType() {
        return subType;
    }

    public String getSubscript() {
        return subscript;
    }

    /**
     * A component with an order number n, its subscript "cn".
     */
    public boolean isOrderedComponentSgroup() {
        return type == 13 && subscript.startsWith("c");
    }

    public int getBracketCount() {
        return brackets.size();
    }

    public ArrayList<MBracket> getBrackets() {
        return brackets;
    }

    public int getChargeLocation() {
        return chargeLocation;
    }

    public SelectionMolecule getSgroupGraph() {
        return atoms;
    }

    public String toString() {
        return "type " + type + "/" + subType + " subscript \"" + subscript + "\" atoms " + atoms
                + " brackets " + brackets + " charge location " + chargeLocation;
    }
}
