package beldetia.marvin.util.text;

import java.util.StringTokenizer;

public class MStringTokenizer {

    /**
     * Splits a comma-separated value, such as a resource's, into its items.
     */
    public static String[] convertToArray(String s) {
        StringTokenizer st = new StringTokenizer(s, ",");
        String[] items = new String[st.countTokens()];
        for (int i = 0; i < items.length; i++) {
            items[i] = st.nextToken().trim();
        }
        return items;
    }
}
