/*
 * Map from column name to predicted value that a strategy fills and callers read.
 */
package nl.obvorix.framework.prediction;

import java.util.HashMap;
import java.util.Map;

public class PredictionResult {
    private Map<String, Object> resultMap = new HashMap<String, Object>();

    public void addResult(String column, Object value) {
        // Adding the same column again replaces its earlier value.
        resultMap.put(column, value);
    }

    public Object getValue(String column) {
        // Returns null for a column that was never added.
        return resultMap.get(column);
    }

}
