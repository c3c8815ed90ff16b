package beldetia.struc.sgroup;

import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

/**
 * A polymer S-group, with the connectivity of its repeating unit.
 */
public class RepeatingUnitSgroup extends Sgroup {

    private final int connectivity;
    private final boolean flipped;

    /**
     * @param connectivityCode htn, htf, hhn, hhf or eun
     */
    public RepeatingUnitSgroup(int type, int subType, String subscript, SelectionMolecule atoms,
            int chargeLocation, int bracketType, String connectivityCode) {
        super(type, subType, subscript, atoms, chargeLocation, bracketType);
        if (connectivityCode.startsWith("ht")) {
            connectivity = 2; //head-to-tail
        } else if (connectivityCode.startsWith("hh")) {
            connectivity = 1; //head-to-head
        } else {
            connectivity = 0; //either/unknown
        }
        flipped = connectivityCode.endsWith("f");
    }

    /**
     * @return 2 head-to-tail, 1 head-to-head, 0 either/unknown
     */
    public int getConnectivity() {
        return connectivity;
    }

    public boolean isFlipped() {
        return flipped;
    }

    /**
     * An SRU label is made of letters; a number list makes a range group.
     */
    public static boolean isAcceptableSru(String label) {
        return label.matches("[a-zA-Z]+");
    }

    /**
     * SRU 2, copolymer 5, crosslink 6, modification 7, any polymer 11, graft 15.
     */
    public static boolean isRepeatingUnitType(int type) {
        return type == 2 || type == 5 || type == 6 || type == 7 || type == 11 || type == 15;
    }

    public String toString() {
        return super.toString() + " connectivity " + connectivity + (flipped ? " flipped" : "");
    }
}
