/*
 * Checked failure of a command, holding a status code and, for server replies, the parsed response
 * body.
 */
package se.garleza.client.service;

public class GarlezaServiceException extends Exception
{

    private final int code;
    private final GarlezaValue value;

    public GarlezaServiceException( int code, String detailMessage ) {
        super(detailMessage);
        this.code = code;
        this.value = null;
    }

    /**
     * Code 0 marks failures without an HTTP status, such as the timeout, IO and JSON errors that
     * the HTTP connector wraps.
     */
    public GarlezaServiceException( Throwable throwable ) {
        super(throwable);
        this.code = 0;
        this.value = null;
    }

    public GarlezaServiceException( int code, Throwable throwable ) {
        super(throwable);
        this.code = code;
        this.value = null;
    }

    /**
     * The HTTP connector uses this for any non-200 reply, and value may be an empty GarlezaValue
     * when the body was not JSON.
     */
    public GarlezaServiceException( int code, String responseMessage, GarlezaValue value) {
        super(responseMessage);
        this.code = code;
        this.value = value;
    }

    // ----------------------------------------------------------------------
    // Value
    // ----------------------------------------------------------------------

    public GarlezaValue getValue()
    {
        return value;
    }

    /**
     * True only when the four-argument constructor received a non-null value.
     */
    public boolean hasValue()
    {
        return value != null;
    }


    // ----------------------------------------------------------------------
    // code
    // ----------------------------------------------------------------------

    public int getCode() {
        return code;
    }

}
