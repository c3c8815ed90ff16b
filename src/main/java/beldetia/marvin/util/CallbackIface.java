package beldetia.marvin.util;

/**
 * A module that its owner drives by named commands.
 */
public interface CallbackIface {

    Object callback(String cmd, Object attachment);
}
