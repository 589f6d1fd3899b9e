/*
 * Stand-in for the JFileUpload library (not served by any registry), written from its callers in src/.
 */
package jfileupload.transfer.client.core;

/**
 * A failure with a short message and an extended message, which the applet answers as
 * "![message][extended]".
 */
public class ClientException extends Exception
{
    private final String extMessage;

    public ClientException(String message)
    {
        this(message, (String) null);
    }

    public ClientException(String message, String extMessage)
    {
        super(message);
        this.extMessage = extMessage;
    }

    public ClientException(String message, Throwable cause)
    {
        super(message, cause);
        this.extMessage = cause.toString();
    }

    public ClientException(Throwable cause)
    {
        super(cause.getClass().getName(), cause);
        this.extMessage = cause.getMessage();
    }

    public String getExtMessage()
    {
        return extMessage;
    }
}
