package MITI.sdk;

/**
 * The classes of the MIR model: a Model holds Tables, a Table holds Columns and names some of
 * them as its PrimaryKey.
 */
public class MIRAllClasses
{
    private static final MIRMetaAttribute ID = new MIRMetaAttribute ( ( short ) 1, "ID", Integer.class, false );
    private static final MIRMetaAttribute NAME = new MIRMetaAttribute ( ( short ) 2, "Name", String.class, false );
    private static final MIRMetaAttribute POSITION = new MIRMetaAttribute ( ( short ) 3, "Position", Integer.class, false );
    private static final MIRMetaAttribute DATA_TYPE = new MIRMetaAttribute ( ( short ) 4, "DataType", MIRDataType.class, true );

    private static final MIRMetaLink TABLES = new MIRMetaLink ( ( short ) 5, "Tables", MIRElementType.TABLE, true );
    private static final MIRMetaLink COLUMNS = new MIRMetaLink ( ( short ) 6, "Columns", MIRElementType.COLUMN, true );
    private static final MIRMetaLink PRIMARY_KEY = new MIRMetaLink ( ( short ) 7, "PrimaryKey", MIRElementType.COLUMN, false );

    /**
     * Indexed by element type.
     */
    private static final MIRMetaClass[] META_CLASSES = {
        null,
        new MIRMetaClass ( MIRElementType.MODEL, new MIRMetaAttribute[] { ID, NAME }, new MIRMetaLink[] { TABLES } ),
        new MIRMetaClass ( MIRElementType.TABLE, new MIRMetaAttribute[] { ID, NAME }, new MIRMetaLink[] { COLUMNS, PRIMARY_KEY } ),
        new MIRMetaClass ( MIRElementType.COLUMN, new MIRMetaAttribute[] { ID, NAME, POSITION, DATA_TYPE }, new MIRMetaLink[0] ) };

    /**
     * @return a new object of that element type, or null when the model has no such type
     */
    public static MIRObject createMIRObject ( short elementType )
    {
        if ( ( elementType <= MIRElementType.UNKNOWN ) || ( elementType >= META_CLASSES.length ) ) return null;

        return new MIRObject ( META_CLASSES [ elementType ] );
    }
}
