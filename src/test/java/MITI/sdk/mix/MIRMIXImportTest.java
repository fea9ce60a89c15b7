/*
 * Imports MIX documents, from the example file or built from strings, and checks the object tree
 * that comes back: names, attributes, composite parents and the primary-key reference. Shared
 * helpers build a document from a header and body, read linked objects in order and read
 * attributes with their defaults; the comparator test reuses HEADER, importMix and importFile.
 * Failing input is checked both ways: what aborts the import with MIRException and what is only
 * logged while the rest is kept.
 */
package MITI.sdk.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import MITI.MIRException;
import MITI.sdk.MIRObject;
import MITI.util.log.MIRLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class MIRMIXImportTest
{
    /**
     * The version 8.0.2 in the MetaModel element is the one these imports succeed with; the
     * rejection test swaps it for another to force a mismatch.
     */
    static final String HEADER = "<xmi:XMI xmlns:xmi='http://www.omg.org/XMI' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:mir='http://www.example.com/MIR'>"
        + "<xmi:MetaModel><xmi:version>8.0.2</xmi:version></xmi:MetaModel>";

    /** Imports a MIX document of the given header and body; what is logged goes to logged. */
    static MIRObject importMix ( String header, String body, ByteArrayOutputStream logged ) throws MIRException
    {
        // The autoflushing PrintStream puts each logged line into logged as soon as it is written.
        return new MIRMIXImport ().run ( new ByteArrayInputStream ( ( header + body + "</xmi:XMI>" ).getBytes () ), new MIRLogger ( new PrintStream ( logged, true ) ) );
    }

    static MIRObject importFile ( String path, boolean importObjectId, MIRLogger log ) throws Exception
    {
        try ( InputStream in = new FileInputStream ( path ) ) { return new MIRMIXImport ( importObjectId ).run ( in, log ); }
    }

    static Object attribute ( MIRObject object, String name )
    {
        // With nullIfUnset false an unset attribute reads as its default, so an ID left unset
        // reads as 0.
        return object.getAttribute ( object.getMetaClass ().getAttributeByName ( name ), 0, false );
    }

    static List linked ( MIRObject object, String link )
    {
        List objects = new ArrayList ();
        Iterator iter = object.getLinkIterator ( object.getMetaClass ().getLinkByName ( link ) );
        while ( iter.hasNext () ) objects.add ( iter.next () );
        return objects;
    }

    @Test
    public void importsTheObjectTreeOfAMixFile() throws Exception
    {
        MIRObject model = importFile ( "examples/sales.mix", true, null );
        assertEquals ( "Sales", model.getName () );
        // The ID comes from the file only because importObjectId is true here.
        assertEquals ( 1, attribute ( model, "ID" ) );

        List tables = linked ( model, "Tables" );
        assertEquals ( 1, tables.size () );
        MIRObject table = ( MIRObject ) tables.get ( 0 );
        assertEquals ( "Customer", table.getName () );
        assertSame ( model, table.getParent () );

        List columns = linked ( table, "Columns" );
        assertEquals ( 2, columns.size () );
        MIRObject name = ( MIRObject ) columns.get ( 1 );
        assertEquals ( "Name", name.getName () );
        assertEquals ( 2, attribute ( name, "Position" ) );
        assertEquals ( "VARCHAR(40)", attribute ( name, "DataType" ).toString () );
        assertSame ( table, name.getParent () );
        // The PrimaryKey link holds the very object that Columns holds first, not a copy; the list
        // compares elements by identity, since MIRObject does not override equals.
        assertEquals ( List.of ( columns.get ( 0 ) ), linked ( table, "PrimaryKey" ) );

        // Without importObjectId the ID from the file is left unset.
        assertEquals ( 0, attribute ( importFile ( "examples/sales.mix", false, null ), "ID" ) );
    }

    @Test
    public void rejectsAWrongVersionAnUntypedObjectAndAnUnknownLink()
    {
        ByteArrayOutputStream logged = new ByteArrayOutputStream ();
        String model = "<mir:Model xmi:id='m1' xsi:type='mir:Model' name='S'/>";

        assertThrows ( MIRException.class, () -> importMix ( HEADER.replace ( "8.0.2", "7.5.0" ), model, logged ) );
        assertThrows ( MIRException.class, () -> importMix ( HEADER, "<mir:Model xmi:id='m1' name='S'/>", logged ) );
        // An element name that is no link of its parent class, here views under a Model, fails the
        // import, while an unknown xsi:type is only logged, as the next test shows.
        assertThrows ( MIRException.class, () -> importMix ( HEADER, "<mir:Model xmi:id='m1' xsi:type='mir:Model'>"
            + "<mir:views xmi:id='t1' xsi:type='mir:Table'/></mir:Model>", logged ) );
    }

    @Test
    public void logsUnknownTypesAttributesAndObjectsAndImportsTheRest() throws Exception
    {
        ByteArrayOutputStream logged = new ByteArrayOutputStream ();
        // Trace: c1 and c2 carry the unknown attribute width; i1 has the unknown type mir:Index,
        // so it and its nested column c3 are skipped; the idref list c1,c9 resolves c1 and misses
        // c9.
        MIRObject model = importMix ( HEADER, "<mir:Model xmi:id='m1' xsi:type='mir:Model' name='S'>"
            + "<mir:tables xmi:id='t1' xsi:type='mir:Table' name='T'>"
            + "<mir:columns xmi:id='c1' xsi:type='mir:Column' name='a' width='4'/>"
            + "<mir:columns xmi:id='i1' xsi:type='mir:Index' name='x'><mir:columns xmi:id='c3' xsi:type='mir:Column' name='z'/></mir:columns>"
            + "<mir:columns xmi:id='c2' xsi:type='mir:Column' name='b' width='8'/>"
            + "<mir:primaryKey xmi:idref='c1,c9'/></mir:tables></mir:Model>", logged );
        String log = logged.toString ();

        MIRObject table = ( MIRObject ) linked ( model, "Tables" ).get ( 0 );
        List columns = linked ( table, "Columns" );
        assertEquals ( 2, columns.size () );
        assertEquals ( "b", ( ( MIRObject ) columns.get ( 1 ) ).getName () );
        // Only c1 is linked as primary key; the unknown c9 adds nothing.
        assertEquals ( List.of ( columns.get ( 0 ) ), linked ( table, "PrimaryKey" ) );

        assertTrue ( log, log.contains ( "Unknown type mir:Index of the element columns under T" ) );
        assertTrue ( log, log.contains ( "Unknown attribute width of the class Column" ) );
        assertTrue ( log, log.contains ( "The link PrimaryKey names the unknown object c9\n" ) );
        // Three messages: the unknown attribute of the second column is not logged again, and
        // the column under the unknown Index is skipped with it.
        assertEquals ( log, 3, log.split ( "\n" ).length );
    }
}
