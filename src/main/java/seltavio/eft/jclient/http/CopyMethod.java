package seltavio.eft.jclient.http;

/**
 * Builds the request exactly as MoveMethod does; only the method name differs.
 */
public class CopyMethod extends MoveMethod
{
    /**
     * Creates a COPY request by extending MoveMethod.
     * 
     */
    public CopyMethod()
    {
        super();
    }


    /**
     * Creates a COPY request by extending MoveMethod.
     * 
     */
    public CopyMethod( String target )
    {
        super( target );
    }


    /**
     * Creates a COPY request by extending MoveMethod.
     * 
     */
    public CopyMethod( String src , String dest )
    {
        super( src, dest );
    }

    /**
     * Creates a COPY request by extending MoveMethod.
     * 
     */
    public CopyMethod( String src , String dest , boolean overwrite )
    {
        super( src, dest, overwrite );
    }

    public String getName()
    {
        // The HTTP method name sent on the request line.
        return "COPY";
    }

}
