/*
 * Subtype of CryptorException, so a catch for CryptorException also catches it; its four
 * constructors only forward to the matching superclass ones.
 */
package com.callabex.world.chat.cryptor;

public class InvalidHMACException extends CryptorException
{
    /**
     * Declared again here because serialVersionUID applies per class, and the value in
     * CryptorException does not cover this subclass.
     */
    private static final long serialVersionUID = 1L;

    public InvalidHMACException()
    {
        super();
    }

    public InvalidHMACException(String message)
    {
        super(message);
    }

    public InvalidHMACException(Throwable cause)
    {
        super(cause);
    }

    public InvalidHMACException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
