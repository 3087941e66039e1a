/*
 * Holds one row returned by Prediction.getMostPopulair: a value of the result column, how often it
 * was counted, and its count as a fraction of the highest count among the requested values.
 * Instances are read-only once built.
 */
package nl.obvorix.framework.prediction;

public class MostPopulairPredictionResult<COLUMN_TYPE> {
    private int count;
    private float percentage;
    /**
     * Typed by the caller from the column's DATA_TYPES, so it holds an Integer, String, Float or
     * Double.
     */
    private COLUMN_TYPE resultColumnValue;

    /**
     * The third argument is stored as resultColumnValue.
     */
    public MostPopulairPredictionResult(int count, float percentage, COLUMN_TYPE resultColumnId) {
        super();
        this.count = count;
        this.percentage = percentage;
        this.resultColumnValue = resultColumnId;
    }

    public int getCount() {
        return count;
    }

    public float getPercentage() {
        return percentage;
    }

    public COLUMN_TYPE getResultColumnValue() {
        return resultColumnValue;
    }

    @Override
    public String toString() {
        // super.toString() appends Object's class-name-and-hash form, which tells apart results
        // that have equal fields.
        return String.format("resultColumnValue = %s, count = %s, percentage = %s, object address=%s", resultColumnValue, count, percentage, super.toString());
    }
}
