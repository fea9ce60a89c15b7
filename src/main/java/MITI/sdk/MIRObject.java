package MITI.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An object of the MIR model: its attribute values and the objects it links to.
 */
public class MIRObject
{
    /**
     * An operation run on each object of a hierarchy by depthTraversal.
     */
    public interface MIRTraversalOperation
    {
        /**
         * @return whether to go down into the object's children
         */
        boolean traverse ( MIRObject mmObj, Object context );

        /**
         * @param  traversalFlagged what traverse answered for this object
         * @return the context handed to the object's children
         */
        Object pre_process ( MIRObject mmObj, Object context, boolean traversalFlagged );

        /**
         * Runs after the object's children, with the context pre_process answered.
         */
        void post_process ( MIRObject mmObj, Object context );
    }

    private MIRMetaClass metaClass;
    private MIRObject parent = null;
    private HashMap attributeValues = new HashMap ();
    /**
     * MIRMetaLink to the ArrayList of linked objects, in the order they were added.
     */
    private HashMap links = new HashMap ();

    MIRObject ( MIRMetaClass metaClass )
    {
        this.metaClass = metaClass;
    }

    public MIRMetaClass getMetaClass() { return metaClass; }
    public short getElementType() { return metaClass.getElementType (); }

    /**
     * @return the object that holds this one through a composite link, or null
     */
    public MIRObject getParent() { return parent; }

    public String getName()
    {
        return ( String ) getAttribute ( metaClass.getAttributeByName ( "Name" ), 0, false );
    }

    public String getDisplayName() { return getName (); }

    /**
     * @param index ignored, since every attribute of this model holds a single value
     */
    public void setAttribute ( MIRMetaAttribute attribute, int index, Object value )
    {
        attributeValues.put ( attribute, value );
    }

    /**
     * @param  index ignored, since every attribute of this model holds a single value
     * @param  nullIfUnset whether an unset attribute gives null rather than its default: "" for
     *         a string, 0 for a number, a new instance for a wrapper type
     */
    public Object getAttribute ( MIRMetaAttribute attribute, int index, boolean nullIfUnset )
    {
        Object value = attributeValues.get ( attribute );

        if ( ( value != null ) || nullIfUnset ) return value;
        if ( attribute.getWrapperType () != null )
        {
            try { return attribute.getWrapperTypeJavaClass ().getDeclaredConstructor ().newInstance (); }
            catch ( ReflectiveOperationException exception ) { throw new IllegalStateException ( exception ); }
        }
        // The plain attributes of this model are strings and integers.
        return String.class.getName ().equals ( attribute.getPhysicalType () ) ? "" : Integer.valueOf ( 0 );
    }

    /**
     * Links the object through the link; a composite link makes this object its parent.
     * @return false, linking nothing, for a null link, a link of another class or an object that
     *         is not of the link's target type
     */
    public boolean addLink ( MIRMetaLink link, MIRObject object )
    {
        if ( ( link == null ) || ( metaClass.getLinkByID ( link.getID () ) != link ) || ( object.getElementType () != link.getTargetType () ) )
            return false;

        ArrayList linkedObjects = ( ArrayList ) links.get ( link );

        if ( linkedObjects == null )
        {
            linkedObjects = new ArrayList ();
            links.put ( link, linkedObjects );
        }

        linkedObjects.add ( object );

        if ( link.isComposite () ) object.parent = this;

        return true;
    }

    /**
     * @return the objects linked through the link, in the order they were added
     */
    public Iterator getLinkIterator ( MIRMetaLink link )
    {
        ArrayList linkedObjects = ( ArrayList ) links.get ( link );

        return linkedObjects == null ? Collections.emptyIterator () : linkedObjects.iterator ();
    }

    /**
     * Runs the operation on this object and, where its traverse answers true, on the objects
     * below it through the composite links.
     */
    public void depthTraversal ( MIRTraversalOperation operation, Object context )
    {
        boolean traversalFlagged = operation.traverse ( this, context );
        Object childContext = operation.pre_process ( this, context, traversalFlagged );

        if ( traversalFlagged )
        {
            for ( int i = 0; i < metaClass.getLinkCount (); i++ )
            {
                MIRMetaLink link = metaClass.getLink ( i );

                if ( !link.isComposite () ) continue;

                Iterator iter = getLinkIterator ( link );

                while ( iter.hasNext () ) ( ( MIRObject ) iter.next () ).depthTraversal ( operation, childContext );
            }
        }

        operation.post_process ( this, childContext );
    }
}
