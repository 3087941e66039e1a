/*
 * Interface for strategies that answer a prediction query for one result column.
 */
package nl.obvorix.framework.prediction;

import java.util.List;

public interface IPredictionStrategy {
    PredictionResult query(String columnName, List<PredictionCondition<?>> conditions);
}
