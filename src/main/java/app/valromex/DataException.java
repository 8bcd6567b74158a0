/*
 * Checked exception with an optional message; it adds no fields or behaviour of its own.
 */
package app.valromex;

public class DataException extends Exception {
    
    public DataException() {
        super();
    }
    public DataException(String msg) {
        super(msg);
    }

}
