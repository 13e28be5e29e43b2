/*
 * Unchecked exception whose cause is a new Throwable created with it.
 */
package at.rallevex.android.kontomanager.analytics;

public class JSInterfaceException extends RuntimeException {

    public JSInterfaceException(String msg) {
        super(msg, new Throwable());
    }

}
