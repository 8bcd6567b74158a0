package pricing;

import java.util.List;
import java.util.Map;

/**
 * Receives the result of a request: the rows with their column names, or an error message.
 */
public interface DataCallback {
    /**
     * @param rows    the reply's rows, each a map from column name to cell text
     * @param columns the column names in their order
     * @param empty   true when no rows came back
     */
    void onDataLoaded(List<Map<String, String>> rows, String[] columns, boolean empty);

    void onRequestError(String message, Exception e);
}
