/*
 * Checked exception that carries an IabResult; each constructor funnels into the one taking a
 * result and a cause, so the exception message always comes from the result's message and
 * getResult returns the same object.
 */
package com.caldaza.utils.iab;

public class IabException extends Exception {
    private static final long serialVersionUID = 199999L;
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        this.mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() {
        return this.mResult;
    }
}
