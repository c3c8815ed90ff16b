package beldetia.marvin.common;

/**
 * The settings that the owner of a sketch panel chooses.
 */
public class UserSettings {

    private boolean validateSgroupsAtCreation = true;

    public boolean isvalidateSgroupsAtCreation() {
        return validateSgroupsAtCreation;
    }

    public void setValidateSgroupsAtCreation(boolean validate) {
        validateSgroupsAtCreation = validate;
    }
}
