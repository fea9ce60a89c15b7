package MITI.sdk.mix;

import MITI.MIRException;
import MITI.messages.MIR.MIRC;
import MITI.sdk.MIRAllClasses;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRMetaAttribute;
import MITI.sdk.MIRMetaClass;
import MITI.sdk.MIRMetaLink;
import MITI.sdk.MIRObject;
import MITI.util.Resource;
import MITI.util.log.MIRLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class imports the contents of a MIX file into an in-memory compsite
 * hierarchy of MIRObjects.
 */
public class MIRMIXImport extends DefaultHandler
{
    //------------------------------------------------------------------------
    // Private data
    //------------------------------------------------------------------------
    private MIRLogger log = null;
    /**
     * Holds "prefix:local" for every open element, e.g. <version> inside <xmi:MetaModel> is pushed
     * as "xmi:version".
     */
    private Stack elementNameStack = null;
    /**
     * One entry per open mir element, null for references and unknown types, so that endElement
     * can always pop.
     */
    private Stack mirObjectStack = null;
    /**
     * Links given by xmi:idref, resolved only after the whole document is parsed, because the
     * target may appear later in the file.
     */
    private List deferredLinks = null;
    /**
     * xmi:id to created object. A repeated ID replaces the earlier mapping.
     */
    private Map id2Objects = null;
    private boolean importObjectId;
    private MIRObject rootObject;
    private String currentElementValue = null;
    /**
     * "Class.attribute" keys, so each unknown attribute is logged only once per run.
     */
    private HashSet unknownXmiAttributes = null;
    /**
     * Its first three characters must match the xmi:version given in the file.
     */
    private String version = null;
    
    //------------------------------------------------------------------------
    //  Public constructor
    //------------------------------------------------------------------------
    /**
     * Instantiates an import parser, which will not import existing object IDs
     */
    public MIRMIXImport()
    {
        // By default the ID attribute from the file is not set on objects.
        this(false);
    }
    
    /**
     * Instantiates an import parser
     * @param  importObjectId (useful when object IDs already in the XML)
     */
    public MIRMIXImport ( boolean importObjectId )
    {
        this.importObjectId = importObjectId;
        version = new Resource("MIR").uiString("version");
    }
    
    //------------------------------------------------------------------------
    //  Executors
    //------------------------------------------------------------------------
    /**
     * Pulls in the contents of an existing MIX file
     * 
     * @param  xmlContent
     * @param  log
     * 
     * @return MIRObject
     */
    public MIRObject run ( InputStream xmlContent, MIRLogger log ) throws MIRException
    {
        try
        {
            // log may be null, and every logging call checks for that.
            this.log = log;
            
            // Resets all per-run state, so one instance can run several imports.
            initialize();
            
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Namespace aware, so that attributes report their local names (id, type, idref).
            // MIX files must therefore declare the xmi, xsi and mir prefixes they use.
            saxParserFactory.setNamespaceAware ( true );
            // Do not resolve external entities
            saxParserFactory.setFeature ( "http://xml.org/sax/features/external-general-entities", false );
            // Parsers that do not recognise these features throw a SAXException subtype here,
            // which is reported as a MIRException.
            saxParserFactory.setFeature ( "http://xml.org/sax/features/external-parameter-entities", false );
            SAXParser saxParser = saxParserFactory.newSAXParser();
            
            saxParser.parse ( xmlContent, this );
            
            // Must come after parse so that forward references can be found in id2Objects.
            processDeferredLinks();
            
            // Null when the document contains no top-level mir object.
            return rootObject;
        }
        catch ( IOException exception )
        {
            throw new MIRException ( exception.getMessage (), exception );
        }
        catch ( ParserConfigurationException exception )
        {
            throw new MIRException ( exception.getMessage (), exception );
        }
        catch ( SAXException exception )
        {
            throw new MIRException ( exception.getMessage (), exception );
        }
    }
    
    //------------------------------------------------------------------------
    //  Private methods
    //------------------------------------------------------------------------
    /**
     * Initialization routine, called at the beginning of running the parser.
     */
    private void initialize()
    {
        elementNameStack = new Stack ();
        mirObjectStack = new Stack ();
        deferredLinks = new ArrayList ();
        id2Objects = new HashMap ();
        rootObject = null;
        unknownXmiAttributes = new HashSet();
    }
    
    /**
     * When the parser encounters plain text (not XML elements), it calls this method,
     * which accumulates them in the current element value.
     * 
     * @param cs
     * @param start represents the start in the array at which the characters begin
     * @param length is the number of characters to read from the array
     * 
     * @throws SAXException
     */
    public void characters ( char[] cs, int start, int length ) throws SAXException
    {
        // SAX may deliver an element's text in several chunks. startElement resets the value, so
        // at endElement it holds the text since the last start tag, which is the full content of a
        // leaf element.
        currentElementValue += new String ( cs, start, length );
    }
    
    /**
     * The parser reports the start of an XML element.
     * 
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     * 
     * @throws SAXException
     */
    public void startElement ( String uri, String localName, String qName, Attributes attributes ) throws SAXException
    {
        // Parsers that are not namespace aware pass an empty localName, so it is taken from qName.
        String newLocalName = detectLocalName ( localName, qName ); // may need to get the local name using the internal parser's method
        String namespace = detectPrefix ( qName );
        
        currentElementValue = ""; // clear the element value, just in case
        
        // An unprefixed element takes the prefix of its enclosing element; an unprefixed root
        // element keeps the empty prefix.
        if ( ( ( namespace == null ) || ( namespace.length () == 0 ) ) && !elementNameStack.isEmpty () )
            namespace = detectPrefix ( ( String ) elementNameStack.peek () );
        elementNameStack.push ( new StringBuffer ().append ( namespace ).append ( ":" ).append ( newLocalName ).toString ());
        
        // Only mir elements create or reference objects. Each such start pushes exactly one entry
        // on mirObjectStack, which endElement pops.
        if ( "mir".equals ( namespace ) ) processMirObject ( newLocalName, attributes );
    }

    /**
     * The parser reports the end of an XML element.
     * 
     * @param uri
     * @param localName
     * @param qName
     * 
     * @throws SAXException
     */
    public void endElement ( String uri, String localName, String qName ) throws SAXException
    {
        String elementName = ( String ) elementNameStack.pop ();
        
        if ( "xmi:version".equals ( elementName ) )
        {
            if ( "xmi:MetaModel".equals ( elementNameStack.peek () ) )
            {
                // Only the first three characters are compared, e.g. "8.0.2" in the file matches a
                // version starting with "8.0". Missing text or text shorter than three characters
                // is a mismatch.
                if ( ( currentElementValue == null ) || ( currentElementValue.length () < 3 ) || ( !currentElementValue.substring ( 0, 3 ).equals ( version.substring ( 0, 3 ) ) ) )
                    throw new SAXException ( MIRC.XMI_VERSION_MISMATCH.getMessage ( version, currentElementValue ) );
            }
        }
        else if ( "mir".equals ( detectPrefix ( elementName ) ) ) mirObjectStack.pop ();
    }
    
    /**
     * Get the local name of an element from the given XML qualified name if it's null or empty.
     * 
     * @param localName
     * @param qName
     * 
     * @return simple name
     */
    private String detectLocalName ( String localName, String qName )
    {
        // The index must be > 0, so a leading colon is not treated as a prefix separator.
        int namespaceIndex = qName.indexOf ( ':' );
        
        if ( ( localName == null ) || ( localName.length () == 0 ) )
        {
            if ( namespaceIndex > 0 )
                localName = qName.substring ( namespaceIndex + 1 );
            else localName = qName;
        }
        
        return localName;
    }

    /**
     * Get the XML namespace (prefix) for an XML qualified name
     * @param qName
     * 
     * @return prefix
     */
    private String detectPrefix ( String qName )
    {
        // "xmi:id" gives "xmi" and "name" gives "". Never returns null.
        int namespaceIndex = qName.indexOf ( ':' );
        String prefix = "";
        
        if ( namespaceIndex > 0 ) prefix = qName.substring ( 0, namespaceIndex );
        
        return prefix;
    }
    
    //------------------------------------------------------------------------
    //  processMirObject
    //------------------------------------------------------------------------
    /**
     * Creates the MIR object for an element, or records a reference to be linked later.
     * 
     * @param elementName
     * @param attributes
     * @throws SAXException
     */
    private void processMirObject ( String elementName, Attributes attributes ) throws SAXException
    {
        String newElementID = null;
        String newElementType = null;
        String idRef = null;
        String ref = null;
        
        for ( int i = 0; i < attributes.getLength (); i++ )
        {
            String attributeQName = attributes.getQName ( i );
            String namespace = detectPrefix ( attributeQName );
            
            // Unprefixed attributes are object attribute values, set later by
            // processMirAttributes.
            if ( ( namespace == null ) || ( namespace.length () == 0 ) )
                continue;

            String attributeName = attributes.getLocalName ( i );
    
            attributeName = detectLocalName ( attributeName, attributeQName );
            
            String attributeValue = attributes.getValue ( i );
    
            if ( "xmi".equals ( namespace ) && "id".equals ( attributeName ) ) newElementID = attributeValue;
            else if ( "xmi".equals ( namespace ) && "idref".equals ( attributeName ) ) idRef = attributeValue;
            else if ( "xlink".equals ( namespace ) && "href".equals ( attributeName ) ) ref = attributeValue;
            else if ( "xsi".equals ( namespace ) && "type".equals ( attributeName ) ) newElementType = attributeValue;
        }


        MIRObject currentObject = null;
        String currentObjectName = "";
        
        // An empty stack means this element is the top-level object.
        if ( !mirObjectStack.isEmpty () )
        {
            currentObject = ( MIRObject ) mirObjectStack.peek ();
            
            // Under a placeholder (a skipped or referenced element) the whole subtree is skipped.
            if ( currentObject == null )
            {
                mirObjectStack.push ( null );
                
                return;
            }
            
            currentObjectName = currentObject.getName ();
        }
        
        MIRMetaLink metaLink = null;
        
        if ( currentObject != null )
        {
            MIRMetaClass containerMetaClass = currentObject.getMetaClass ();
            
            // "_<n>" selects the link by numeric ID, e.g. "_12" is link 12. Other names are
            // capitalised, e.g. "columns" becomes "Columns". A non-numeric suffix throws
            // NumberFormatException.
            if ( elementName.charAt ( 0 ) == '_' )
                metaLink = containerMetaClass.getLinkByID ( Short.parseShort ( elementName.substring ( 1 ) ) );
            else
            {
                metaLink = containerMetaClass.getLinkByName ( new StringBuffer().append ( Character.toUpperCase ( elementName.charAt ( 0 ) ) ).append ( elementName.substring ( 1 ) ).toString() );
            }
        }
        
        if ( idRef != null )
        {
            // The idref value may list several IDs separated by commas; see processDeferredLinks.
            deferredLinks.add ( new XMIDeferredLink ( currentObject, metaLink, idRef ) );
            
            // The null placeholder keeps pushes and pops balanced.
            mirObjectStack.push ( null );
            
            return;
        }
        
        if ( ref != null )
        {
            // xlink:href references are not followed. The element only gets a placeholder.
            mirObjectStack.push ( null );
 
            return;
        }
        
        // A new object needs both xsi:type and xmi:id.
        if ( ( newElementType == null ) || ( newElementType.length () == 0 ) ||
            ( newElementID == null ) || ( newElementID.length () == 0 ) )
            throw new SAXException ( MIRC.XMI_OBJECT_INVALID.getMessage ( newElementID, newElementType ) );
        
        MIRObject newMirObject = null;
        
        // "_<n>" is a numeric element type. Otherwise the first four characters are dropped, e.g.
        // "mir:Table" becomes "Table".
        if ( newElementType.charAt ( 0 ) == '_' )
        {
            newMirObject = MIRAllClasses.createMIRObject ( Short.parseShort ( newElementType.substring ( 1 ) ) );
        }
        else
        {
            newMirObject = MIRAllClasses.createMIRObject ( MIRElementType.getByName ( newElementType.substring ( 4 ) ) );
        }
        
        if ( newMirObject != null )
        {
            id2Objects.put ( newElementID, newMirObject );
        }
        else
        {
            if ( log != null )
                MIRC.MIX_I_UNKNOWN_CHILD_CLASS_TYPE.log ( log, newElementType, elementName, currentObjectName );
            
            // An unknown type is logged and skipped with a placeholder.
            mirObjectStack.push ( null );
            
            return;
        }
        
        mirObjectStack.push ( newMirObject );
        
        processMirAttributes ( newMirObject, attributes );
        
        // addLink returning false aborts the whole parse.
        if ( currentObject != null )
        {
            if ( !currentObject.addLink ( metaLink, newMirObject ) )
                throw new SAXException ( MIRC.ERROR_ATTACHING_OBJECT_TO_PARENT.getMessage ( newMirObject.getName (), MIRElementType.getName ( newMirObject.getElementType () ), currentObject.getName (), MIRElementType.getName ( currentObject.getElementType () ) ) );
        }
        else if ( newMirObject != null ) rootObject = newMirObject;
    }
    
    //------------------------------------------------------------------------
    //  processMirAttributes
    //------------------------------------------------------------------------
    /**
     * Sets the attributes without a namespace prefix on the given object.
     * 
     * @param mirObject
     * @param attributes
     * 
     * @throws SAXException
     */
    private void processMirAttributes ( MIRObject mirObject, Attributes attributes ) throws SAXException
    {
        MIRMetaClass metaClass = mirObject.getMetaClass();
        
        for ( int i = 0; i < attributes.getLength (); i++ )
        {
            String attributeQName = attributes.getQName ( i );
            String namespace = detectPrefix ( attributeQName );
            
            if ( ( namespace == null ) || ( namespace.length () <= 0 ) )
            {
                String attributeName = detectLocalName ( attributes.getLocalName ( i ), attributeQName );
                
                MIRMetaAttribute metaAttribute = null;
                
                // "_<n>" selects the attribute by numeric ID. "id" is mapped to "ID" because
                // capitalising it would give "Id".
                if ( attributeName.charAt ( 0 ) == '_' )
                    metaAttribute = metaClass.getAttributeByID ( Short.parseShort ( attributeName.substring ( 1 ) ) );
                else
                {
                    if ( attributeName.equals ( "id" ) ) attributeName = "ID";
                    metaAttribute = metaClass.getAttributeByName ( new StringBuffer ().append ( Character.toUpperCase ( attributeName.charAt ( 0 ) ) ).append ( attributeName.substring ( 1 ) ).toString () );
                }
                
                if ( metaAttribute != null )
                {
                    // The ID from the file is set only when importObjectId is true.
                    if ( importObjectId || ( !metaAttribute.getName ().equals ( "ID" ) ) )
                        setAttributeValue ( mirObject, metaAttribute, attributes.getValue ( i ) );
                }
                else if ( log != null )
                {
                    String fullAttributeName = new StringBuffer ().append ( metaClass.getName () ).append ( "." ).append ( attributeName ).toString ();
    
                    if ( !unknownXmiAttributes.contains ( fullAttributeName ) )
                    {
                        MIRC.MIX_I_UNKNOWN_ATTR_NAME.log ( log, attributeName, metaClass.getName () );
                        unknownXmiAttributes.add ( fullAttributeName );
                    }
                }
            }
        }
    }
    
    //------------------------------------------------------------------------
    //  setAttributeValue
    //------------------------------------------------------------------------
    /**
     * Converts the XMI value to the attribute's type and sets it on the object.
     * 
     * @param mirObject
     * @param metaAttribute
     * @param xmiValue
     * 
     * @throws SAXException
     */
    private void setAttributeValue ( MIRObject mirObject, MIRMetaAttribute metaAttribute, String xmiValue ) throws SAXException
    {
        try
        {
            // CRLF comes first in the alternation so it becomes one "\n" rather than two.
            xmiValue = xmiValue.replaceAll ( "\r\n|[\r\n\u2028\u2029\u0085]", "\n" );
            
            Object attributeValue;
            
            // A plain attribute's type class needs a String constructor unless the text is already
            // an instance of it, e.g. Integer gets new Integer("42"). It is always stored at index
            // 0.
            if ( metaAttribute.getWrapperType () == null )
            {
                Class physicalTypeClass = Class.forName ( metaAttribute.getPhysicalType () );
                attributeValue = xmiValue;
                
                if ( !physicalTypeClass.isInstance ( attributeValue ) )
                    attributeValue = physicalTypeClass.getConstructor ( String.class ).newInstance ( attributeValue );
                
                mirObject.setAttribute ( metaAttribute, 0, attributeValue );
            }
            else
            {
                // Wrapper types need a no-arg constructor and setCppString(String). Multivalued
                // attributes take their index from the wrapper's index().
                Class wrapperClass = metaAttribute.getWrapperTypeJavaClass ();
                attributeValue = wrapperClass.newInstance ();
                
                Method setCppStringMethod = wrapperClass.getMethod ( "setCppString", String.class );
                setCppStringMethod.invoke ( attributeValue, new Object[] { xmiValue } );
                int index = 0;
                
                if ( !metaAttribute.isMonovalued () )
                {
                    Method indexMethod = wrapperClass.getMethod ( "index", new Class[0] );
                    
                    index = ( ( Integer ) indexMethod.invoke ( attributeValue, new Object[0] ) ).intValue ();
                }
                
                mirObject.setAttribute ( metaAttribute, index, attributeValue );
            }
        }
        catch ( ClassNotFoundException exception )
        {
            // Reflection failures abort the parse and reach the caller as MIRException. Unchecked
            // exceptions such as NumberFormatException are not caught here.
            throw new SAXException ( exception.getMessage (), exception );
        }
        catch ( IllegalAccessException exception )
        {
            throw new SAXException ( exception.getMessage (), exception );
        }
        catch ( InstantiationException exception )
        {
            throw new SAXException ( exception.getMessage (), exception );
        }
        catch ( NoSuchMethodException exception )
        {
            throw new SAXException ( exception.getMessage (), exception );
        }
        catch ( InvocationTargetException exception )
        {
            throw new SAXException ( exception.getMessage (), exception );
        }
    }
    
    //------------------------------------------------------------------------
    //  processDeferredLinks
    //------------------------------------------------------------------------
    /**
     * Resolves the links to objects referenced by ID once the whole file is parsed.
     */
    private void processDeferredLinks()
    {
        // e.g. idref "a1,a2" links both objects. IDs not found are logged, and the others are
        // still linked.
        for ( int i = 0; i < deferredLinks.size (); i++ )
        {
            XMIDeferredLink deferredLink = ( XMIDeferredLink ) deferredLinks.get ( i );
            String referencedObjects[] = deferredLink.getLinkedObjectId().split ( "," );
            
            for ( int j = 0; j < referencedObjects.length; j ++ )
            {
                MIRObject linkedObject = ( MIRObject ) id2Objects.get ( referencedObjects[j] );
                
                if ( linkedObject != null )
                {
                    deferredLink.getParentObject ().addLink ( deferredLink.getMetaLink (), linkedObject );
                }
                else
                {
                    if ( log != null )
                        MIRC.MIX_I_UNKNOWN_OBJECT.log ( log, deferredLink.getMetaLink ().getName(), referencedObjects[j] );
                }
            }
        }
        
        // Cleared so the list holds nothing from this run.
        deferredLinks.clear();
    }
    
    //------------------------------------------------------------------------
    //  Internal class to organize links to objects which haven't been parsed yet
    //------------------------------------------------------------------------
    private class XMIDeferredLink
    {
        /**
         * A link from parentObject through metaLink to the objects named in linkedObjectId.
         */
        private MIRObject parentObject;
        private MIRMetaLink metaLink;
        private String linkedObjectId;
        
        XMIDeferredLink ( MIRObject parentObject, MIRMetaLink metaLink, String linkedObjectId )
        {
            this.parentObject = parentObject;
            this.metaLink = metaLink;
            this.linkedObjectId = linkedObjectId;
        }
        
        public String getLinkedObjectId() { return linkedObjectId; }
        public MIRMetaLink getMetaLink() { return metaLink; }
        public MIRObject getParentObject() { return parentObject; }
    }
}
