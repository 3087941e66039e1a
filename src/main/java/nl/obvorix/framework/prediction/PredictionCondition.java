package nl.obvorix.framework.prediction;

import java.util.HashMap;
import java.util.Map;

/**
 * A condition on a column used when querying a prediction.
 * 
 * @param <TYPE> a supported type in predictions
 */
public class PredictionCondition<TYPE> {

    /**
     * Arguments: 1 is the column, 2 the value, 3 the quote character, which is empty for non-string
     * values, so they are written unquoted.
     */
    private static final String FORMAT_EQUAL = "%1$s = %3$s%2$s%3$s";
    private static final String FORMAT_NOT_EQUAL = "%1$s != %3$s%2$s%3$s";
    private static final String FORMAT_BIGGER_THEN = "%1$s > %3$s%2$s%3$s";
    private static final String FORMAT_SMALLER_THEN = "%1$s < %3$s%2$s%3$s";

    private static final Map<COMPARATOR, String> formatLookup = new HashMap<COMPARATOR, String>();

    private String field;
    private COMPARATOR comparator;
    private TYPE value;

    static {
        formatLookup.put(COMPARATOR.EQUAL, FORMAT_EQUAL);
        formatLookup.put(COMPARATOR.NOT_EQUAL, FORMAT_NOT_EQUAL);
        formatLookup.put(COMPARATOR.BIGGER_THEN, FORMAT_BIGGER_THEN);
        formatLookup.put(COMPARATOR.SMALLER_THEN, FORMAT_SMALLER_THEN);
    }

    public PredictionCondition(String field, COMPARATOR comparator, TYPE value) {
        super();
        this.field = field;
        this.comparator = comparator;
        this.value = value;
    }

    /** Get the condition in its SQL format (player = "the player") */
    public String getCondition() {
        if (value instanceof String) {
            // Embedded double quotes are doubled so the value stays inside one quoted SQL literal.
            return String.format(formatLookup.get(comparator), field, ((String) value).replace("\"", "\"\""), '"');
        }
        return String.format(formatLookup.get(comparator), field, value, "");
    }

    /**
     * Supported {@link PredictionCondition} comparators.
     */
    public enum COMPARATOR {
        EQUAL, NOT_EQUAL, BIGGER_THEN, SMALLER_THEN;
    }
}
