import MITI.sdk.MIRObject;
import MITI.sdk.mix.MIRMIXImport;
import MITI.sdk.mix.MIRObjectComparator;
import MITI.util.log.MIRLogger;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Imports two MIX files, prints their differences and whether they match.
 * Run: java -cp target/classes examples/CompareMix.java A.mix B.mix
 */
public class CompareMix
{
    public static void main ( String[] args ) throws Exception
    {
        MIRLogger log = new MIRLogger ( System.out );
        MIRObject[] roots = new MIRObject[2];

        for ( int i = 0; i < 2; i++ )
        {
            try ( InputStream in = new FileInputStream ( args [ i ] ) ) { roots [ i ] = new MIRMIXImport ().run ( in, log ); }
        }

        boolean match = MIRObjectComparator.depthCompareMirObjects ( roots [ 0 ], roots [ 1 ], log );

        System.out.println ( match ? "The models match." : "The models differ." );
    }
}
