package beldetia.marvin.common;

import java.io.Serializable;

/**
 * The settings that the owner of a sketch panel chooses.
 */
public class UserSettings implements Serializable {

    private boolean validateSgroupsAtCreation = true;

    public boolean isvalidateSgroupsAtCreation() {
        return validateSgroupsAtCreation;
    }

    public void setValidateSgroupsAtCreation(boolean validate) {
        validateSgroupsAtCreation = validate;
    }
}
