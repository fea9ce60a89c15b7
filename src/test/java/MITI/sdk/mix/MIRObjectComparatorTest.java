/*
 * Compares pairs of imported models with depthCompareMirObjects and checks both the verdict and
 * the warnings it logs. Models are built from small table snippets whose column xmi:ids join the
 * table name and the column name, so a primary key can name a column by that id. Only comparison
 * messages reach logged, since the imports inside model send theirs to a separate stream.
 */
package MITI.sdk.mix;

import static MITI.sdk.mix.MIRMIXImportTest.HEADER;
import static MITI.sdk.mix.MIRMIXImportTest.importFile;
import static MITI.sdk.mix.MIRMIXImportTest.importMix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MITI.sdk.MIRObject;
import MITI.util.log.MIRLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MIRObjectComparatorTest
{
    /**
     * JUnit makes a fresh instance for each test, so logged starts empty in every test.
     */
    private ByteArrayOutputStream logged = new ByteArrayOutputStream ();
    private MIRLogger log = new MIRLogger ( new PrintStream ( logged, true ) );

    /** A table whose columns have the xmi:id of the table's name and their own. */
    private static String table ( String name, String primaryKey, String... columns )
    {
        // For example, table("T", "a", "a", "b") gives columns with ids Ta and Tb and a primary
        // key naming Ta; a null primaryKey adds no PrimaryKey link.
        StringBuilder xml = new StringBuilder ( "<mir:tables xmi:id='" + name + "' xsi:type='mir:Table' name='" + name + "'>" );
        for ( String column : columns )
            xml.append ( "<mir:columns xmi:id='" + name + column + "' xsi:type='mir:Column' name='" + column + "'/>" );
        if ( primaryKey != null ) xml.append ( "<mir:primaryKey xmi:idref='" + name + primaryKey + "'/>" );
        return xml.append ( "</mir:tables>" ).toString ();
    }

    private MIRObject model ( String... tables ) throws Exception
    {
        return importMix ( HEADER, "<mir:Model xmi:id='m' xsi:type='mir:Model' name='Sales'>" + String.join ( "", tables ) + "</mir:Model>", new ByteArrayOutputStream () );
    }

    @Test
    public void matchesTheSameModelAndReportsARenamedColumn() throws Exception
    {
        MIRObject sales = importFile ( "examples/sales.mix", false, null );
        assertTrue ( MIRObjectComparator.depthCompareMirObjects ( sales, importFile ( "examples/sales.mix", false, null ), log ) );
        assertEquals ( "", logged.toString () );

        // Each reported object is written as its path from the root, with name and class at each
        // step. The rename shows up as an unmatched column on each side, plus a missing link from
        // each side's table to the other side's column.
        assertFalse ( MIRObjectComparator.depthCompareMirObjects ( sales, importFile ( "examples/sales-renamed.mix", false, null ), log ) );
        String text = logged.toString ();
        assertTrue ( text, text.contains ( "Sales [Model] / Customer [Table] / Name [Column] of side 1 has no exact match" ) );
        assertTrue ( text, text.contains ( "Sales [Model] / Customer [Table] / FullName [Column] of side 2 has no exact match" ) );
        assertTrue ( text, text.contains ( "Sales [Model] / Customer [Table] of side 1 has no link to Sales [Model] / Customer [Table] / FullName [Column]" ) );
        assertTrue ( text, text.contains ( "Sales [Model] / Customer [Table] of side 2 has no link to Sales [Model] / Customer [Table] / Name [Column]" ) );
    }

    @Test
    public void pairsObjectsOfTheSameValuesByTheirLinks() throws Exception
    {
        // Two tables share the name T on each side but hold different columns and come in swapped
        // order. The comparison still pairs them by the columns they link to, and logs nothing.
        assertTrue ( MIRObjectComparator.depthCompareMirObjects ( model ( table ( "T", null, "a", "b" ), table ( "T", null, "c" ) ),
            model ( table ( "T", null, "c" ), table ( "T", null, "a", "b" ) ), log ) );
        assertEquals ( "", logged.toString () );
    }

    @Test
    public void reportsColumnsWhoseValuesAreEqualInPairs() throws Exception
    {
        String column = "<mir:tables xmi:id='t' xsi:type='mir:Table' name='T'><mir:columns xmi:id='c' xsi:type='mir:Column' name='X' dataType='X'/></mir:tables>";
        // replace changes every X, so side 1 has a column named DATE with data type DATE and side
        // 2 one named TEXT with data type TEXT.
        assertFalse ( MIRObjectComparator.depthCompareMirObjects ( model ( column.replace ( "X", "DATE" ) ), model ( column.replace ( "X", "TEXT" ) ), log ) );
    }

    @Test
    public void reportsAPrimaryKeyThatNamesAnotherColumnOnEachSide() throws Exception
    {
        assertFalse ( MIRObjectComparator.depthCompareMirObjects ( model ( table ( "T", "a", "a", "b" ) ), model ( table ( "T", "b", "a", "b" ) ), log ) );
        // Both columns match exactly, so the only warnings are the missing primary-key link on
        // each side.
        assertEquals ( "WARNING: Sales [Model] / T [Table] of side 1 has no link to Sales [Model] / T [Table] / b [Column]\n"
            + "WARNING: Sales [Model] / T [Table] of side 2 has no link to Sales [Model] / T [Table] / a [Column]\n", logged.toString () );
    }
}
