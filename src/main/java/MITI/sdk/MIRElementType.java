package MITI.sdk;

/**
 * The element types of the MIR model, each a short, and their names.
 */
public class MIRElementType
{
    /**
     * The type of a name that is not in the model; MIRAllClasses creates no object for it.
     */
    public static final short UNKNOWN = 0;
    public static final short MODEL = 1;
    public static final short TABLE = 2;
    public static final short COLUMN = 3;

    private static final String[] NAMES = { "Unknown", "Model", "Table", "Column" };

    public static String getName ( short elementType )
    {
        return NAMES [ elementType ];
    }

    public static short getByName ( String name )
    {
        for ( short i = MODEL; i < NAMES.length; i++ )
        {
            if ( NAMES [ i ].equals ( name ) ) return i;
        }

        return UNKNOWN;
    }
}
