/*
 * A checked exception, since it extends Exception; its four constructors mirror those of
 * Exception, so a message, a cause or both can be attached.
 */
package com.callabex.world.chat.cryptor;

public class CryptorException extends Exception
{
    /**
     * Fixed serialization version for this Serializable exception type.
     */
    private static final long serialVersionUID = 1L;

    public CryptorException()
    {
        super();
    }

    public CryptorException(String message)
    {
        super(message);
    }

    public CryptorException(Throwable cause)
    {
        super(cause);
    }

    public CryptorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
