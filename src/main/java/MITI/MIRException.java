package MITI;

/**
 * Reports a failure of an operation on MIR objects, such as an import, with its cause.
 */
public class MIRException extends Exception
{
    public MIRException ( String message, Throwable cause )
    {
        super ( message, cause );
    }
}
