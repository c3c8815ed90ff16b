package beldetia.struc.graphics;

import java.io.Serializable;

/**
 * A bracket of an S-group.
 */
public class MBracket implements Serializable {

    private final int type;

    /**
     * @param type 1 square, 0 round
     */
    public MBracket(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String toString() {
        return Integer.toString(type);
    }
}
