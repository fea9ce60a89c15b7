package MITI.sdk;

/**
 * A class of the MIR model: its element type, attributes and links.
 */
public class MIRMetaClass
{
    private short elementType;
    private MIRMetaAttribute[] attributes;
    private MIRMetaLink[] links;

    public MIRMetaClass ( short elementType, MIRMetaAttribute[] attributes, MIRMetaLink[] links )
    {
        this.elementType = elementType;
        this.attributes = attributes;
        this.links = links;
    }

    public short getElementType() { return elementType; }
    public String getName() { return MIRElementType.getName ( elementType ); }

    public int getAttributeCount() { return attributes.length; }
    public MIRMetaAttribute getAttribute ( int index ) { return attributes [ index ]; }
    public int getLinkCount() { return links.length; }
    public MIRMetaLink getLink ( int index ) { return links [ index ]; }

    /**
     * @return the attribute of that ID, or null when the class has none
     */
    public MIRMetaAttribute getAttributeByID ( short id )
    {
        for ( int i = 0; i < attributes.length; i++ )
            if ( attributes [ i ].getID () == id ) return attributes [ i ];
        return null;
    }

    public MIRMetaAttribute getAttributeByName ( String name )
    {
        for ( int i = 0; i < attributes.length; i++ )
            if ( attributes [ i ].getName ().equals ( name ) ) return attributes [ i ];
        return null;
    }

    /**
     * @return the link of that ID, or null when the class has none
     */
    public MIRMetaLink getLinkByID ( short id )
    {
        for ( int i = 0; i < links.length; i++ )
            if ( links [ i ].getID () == id ) return links [ i ];
        return null;
    }

    public MIRMetaLink getLinkByName ( String name )
    {
        for ( int i = 0; i < links.length; i++ )
            if ( links [ i ].getName ().equals ( name ) ) return links [ i ];
        return null;
    }
}
