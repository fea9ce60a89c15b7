package MITI.sdk.mix;

import MITI.messages.MIR.MIRC;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRMetaAttribute;
import MITI.sdk.MIRMetaClass;
import MITI.sdk.MIRMetaLink;
import MITI.sdk.MIRObject;
import MITI.util.log.MIRLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Compares object hierarchies by element type and attribute values, not by identity.
 */
public class MIRObjectComparator
{
    //------------------------------------------------------------------------
    /**
     * Calculates the "hash code" for a MIRObject from its element type
     * and attribute values
     *
     * @param contextMmObj MIRObject to calculate hash code for
     *
     * @return int
     */
    //------------------------------------------------------------------------
    public static final int generateMirObjectAttributesHash ( MIRObject contextMmObj )
    {
        // Starts from the element type and folds in the string hash of each attribute's value at
        // index 0, in the meta class's attribute order, so equal values do not cancel out.
        // Objects with equal hashes count as matches.
        int retValue = contextMmObj.getElementType();
        
        MIRMetaClass metaClass = contextMmObj.getMetaClass();
        
        for ( byte i = 0; i < metaClass.getAttributeCount(); i++ )
        {
            MIRMetaAttribute attribute = metaClass.getAttribute ( i );
            Object contextAttrObj = contextMmObj.getAttribute ( attribute, 0, false );
            
            retValue = 31 * retValue + contextAttrObj.toString().hashCode();
        }
        
        return retValue;
    }
    
    //------------------------------------------------------------------------
    /**
    *   Compares the links of two objects of the same type, and reports the
    *   linked objects found on only one side
    *   @param  linkedObject1
    *   @param  linkedObject2
    *   @param  log
    *   @return comparison boolean
    */
    //------------------------------------------------------------------------
    private static final boolean compareLinks ( MIRObject linkedObject1, MIRObject linkedObject2, MIRLogger log )
    {
        // Different element types are unequal at once, and nothing is logged.
        if ( linkedObject1.getElementType() != linkedObject2.getElementType() )  return false;
        
        boolean result = true;
        MIRMetaClass metaClass = linkedObject1.getMetaClass();
        
        for ( byte i = 0; i < metaClass.getLinkCount(); i++ )
        {
            MIRMetaLink metaLink = metaClass.getLink ( i );
            // The first object's links are copied so that matched entries can be nulled. Each link
            // on one side pairs with at most one link on the other.
            ArrayList links1 = new ArrayList();
            Iterator iter = linkedObject1.getLinkIterator ( metaLink );
            
            while ( iter.hasNext() ) { links1.add ( iter.next() ); }
            
            iter = linkedObject2.getLinkIterator ( metaLink );
            
            while ( iter.hasNext() )
            {
                MIRObject linkedSubObject2 = ( MIRObject ) iter.next();
                int hashCode2 = generateMirObjectAttributesHash ( linkedSubObject2 );
                
                for ( int i2 = 0; i2 < links1.size(); i2++ )
                {
                    MIRObject linkedSubObject1 = ( MIRObject ) links1.get ( i2 );
                    
                    if ( linkedSubObject1 == null ) continue;
                    
                    int hashCode1 = generateMirObjectAttributesHash ( linkedSubObject1 );
                    
                    // Linked objects are matched by attribute hash only, not by their own links.
                    if ( hashCode2 == hashCode1 )
                    {
                        links1.set ( i2, null );
                        linkedSubObject2 = null;
                        
                        break;
                    }
                }
                
                // This link exists only on the second object and is reported against the first
                // with side 1.
                if ( linkedSubObject2 != null )
                {
                    result = false;
                    
                    if ( log != null )
                        MIRC.MISSING_LINK_FOR_MIR_OBJECT.log ( log, getObjectPath ( linkedObject1 ), 1, getObjectPath ( linkedSubObject2 ) );
                }
            }
            
            // Entries still non-null exist only on the first object.
            for ( int i2 = 0; i2 < links1.size(); i2++ )
            {
                MIRObject linkedSubObject1 = ( MIRObject ) links1.get ( i2 );
                
                if ( linkedSubObject1 == null ) continue;
                
                result = false;
                
                if ( log != null )
                    MIRC.MISSING_LINK_FOR_MIR_OBJECT.log ( log, getObjectPath ( linkedObject2 ), 2, getObjectPath ( linkedSubObject1 ) );
            }
        }
        
        return result;
    }
    
    //------------------------------------------------------------------------
    /**
    *   Collects the traversed objects into lists keyed by their attributes
    *   hash code
    */
    //------------------------------------------------------------------------
    private static class ObjectCollector implements MIRObject.MIRTraversalOperation
    {
        /**
         * Groups objects by attribute hash in traversal order. The same map is returned as
         * context, so every level shares it.
         */
        public Object pre_process ( MIRObject mmObj, Object context, boolean traversalFlagged )
        {
            HashMap hashCodeMap = ( HashMap ) context;
            Integer hashCode = new Integer ( generateMirObjectAttributesHash ( mmObj ) );
            ArrayList linkedMmObjects = ( ArrayList ) hashCodeMap.get ( hashCode );
            
            if ( linkedMmObjects == null )
            {
                linkedMmObjects = new ArrayList();
                hashCodeMap.put ( hashCode, linkedMmObjects );
            }
            
            linkedMmObjects.add ( mmObj );
            
            return context;
        }
        
        public void post_process ( MIRObject contextMmObj, Object context )
        {
            // Do nothing on the post op
        }
        
        public boolean traverse ( MIRObject mmObj, Object context )
        {
            // Always true, so the whole hierarchy is visited.
            return true;
        }
    }
    
    //------------------------------------------------------------------------
    /**
    *   Compares all of the objects of two object hierarchies and reports
    *   the objects found in only one of them
    *   @param  context1
    *   @param  context2
    *   @param  log
    *   @return true if the hierarchies match
    */
    //------------------------------------------------------------------------
    public static boolean depthCompareMirObjects ( MIRObject context1, MIRObject context2, MIRLogger log )
    {
        boolean result = true;
        
        HashMap hashCodeMap1 = new HashMap();
        // Objects are only ever compared with objects in the same hash bucket of the other
        // hierarchy.
        context1.depthTraversal ( new ObjectCollector(), hashCodeMap1 );
        
        HashMap hashCodeMap2 = new HashMap();
        context2.depthTraversal ( new ObjectCollector(), hashCodeMap2 );
        
        Iterator iter = hashCodeMap1.keySet().iterator();
        
        while ( iter.hasNext() )
        {
            Object key = iter.next();
            ArrayList linkedMmObjects1 = ( ArrayList ) hashCodeMap1.get ( key );
            ArrayList linkedMmObjects2 = ( ArrayList ) hashCodeMap2.get ( key );
            
            // No bucket on the other side: every object in this one is reported with side 1.
            if ( linkedMmObjects2 == null )
            {
                result = false;
                
                if ( log != null )
                {
                    for ( int i = 0; i < linkedMmObjects1.size(); i++ )
                    {
                        MIRObject linkedMmObject1 = ( MIRObject ) linkedMmObjects1.get ( i );
                        
                        MIRC.NO_EXACT_MATCH_FOR_MIR_OBJECT.log ( log, getObjectPath ( linkedMmObject1 ), 1 );
                    }
                }
            }
            else
            {
                // Nulls the paired entries in both bucket lists.
                if ( !compareMirObjectLists ( linkedMmObjects1, linkedMmObjects2, log ) )
                    result = false;
                
                // Removing matched keys leaves only keys absent from the first hierarchy for the
                // loop below.
                hashCodeMap2.remove ( key );
            }
        }
        
        iter = hashCodeMap2.keySet().iterator();
        
        while ( iter.hasNext() )
        {
            result = false;
            
            Object key = iter.next();
            ArrayList linkedMmObjects2 = ( ArrayList ) hashCodeMap2.get ( key );
            
            if ( log != null )
            {
                for ( int i = 0; i < linkedMmObjects2.size(); i++ )
                {
                    MIRObject linkedMmObject2 = ( MIRObject ) linkedMmObjects2.get ( i );
                    
                    MIRC.NO_EXACT_MATCH_FOR_MIR_OBJECT.log ( log, getObjectPath ( linkedMmObject2 ), 2 );
                }
            }
        }
        
        return result;
    }
    
    //------------------------------------------------------------------------
    /**
    *   Pairs up the objects of two lists whose links match, and reports the
    *   link differences of the objects left unmatched
    *   @param  objects1
    *   @param  objects2
    *   @param  log
    */
    //------------------------------------------------------------------------
    private static boolean compareMirObjectLists ( ArrayList objects1, ArrayList objects2, MIRLogger log )
    {
        // Pairs each object with the first remaining object whose links match, and nulls both
        // entries. The caller's lists are changed.
        boolean result = true;
        
        for ( int i1 = 0; i1 < objects1.size(); i1++ )
        {
            MIRObject object1 = ( MIRObject ) objects1.get ( i1 );
            
            for ( int i2 = 0; i2 < objects2.size(); i2++ )
            {
                MIRObject object2 = ( MIRObject ) objects2.get ( i2 );
                
                if ( object2 == null ) continue;
                
                // A null log keeps these trial comparisons silent.
                boolean isMatch = compareLinks ( object1, object2, null );
                
                if ( isMatch )
                {
                    objects1.set ( i1, null );
                    objects2.set ( i2, null );
                    
                    break;
                }
            }
        }
        
        for ( int i1 = 0; i1 < objects1.size(); i1++ )
        {
            MIRObject object1 = ( MIRObject ) objects1.get ( i1 );
            
            if ( object1 == null ) continue;
            
            result = false;
            
            for ( int i2 = 0; i2 < objects2.size(); i2++ )
            {
                MIRObject object2 = ( MIRObject ) objects2.get ( i2 );
                
                if ( object2 == null ) continue;
                
                // Each unmatched object is compared, with logging, against every remaining object
                // of the second list, so one object can produce many messages.
                compareLinks ( object1, object2, log );
            }
        }
        
        // Objects of the second list left unmatched also make the lists differ
        for ( int i2 = 0; i2 < objects2.size(); i2++ )
        {
            if ( objects2.get ( i2 ) != null ) result = false;
        }
        
        return result;
    }
    
    //------------------------------------------------------------------------
    /**
    *   Creates a path string for an object from its parents
    *   @param   mirObject
    *   @return  the path
    */
    //------------------------------------------------------------------------
    private static String getObjectPath ( MIRObject mirObject )
    {
        StringBuffer contextPath = new StringBuffer();

        getObjectPath ( mirObject, contextPath );

        return contextPath.toString();
    }
    
    //------------------------------------------------------------------------
    /**
    *   Creates a traversal path string for an object hierarchy
    *   @param  contextMmObj
    *   @param  contextPath
    *   @return void (appends the path to the context path string)
    */
    //------------------------------------------------------------------------
    private static void getObjectPath ( MIRObject contextMmObj, StringBuffer contextPath )
    {
        // Recurses up to the root, giving e.g. "Root [A] / Child [B]".
        if ( contextMmObj.getParent() != null )
        {
            getObjectPath ( contextMmObj.getParent(), contextPath );
            contextPath.append ( " / " );
        }

        contextPath.append ( contextMmObj.getDisplayName() ).append ( " [" ).append ( MIRElementType.getName ( contextMmObj.getElementType() ) ).append ( "]" );
    }
}
