/*
 * Checks the uncaught-exception handler against a temporary works.home. Once installed, an
 * exception thrown on the Swing event thread must be written to one file in the log folder, and
 * that file's path must land on the system clipboard. When the exception is handled directly and
 * there is no log folder, nothing is written.
 */
package MITI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Needs a display: run under xvfb-run. */
public class UncaughtExceptionHandlerTest
{
    @Rule
    public TemporaryFolder worksHome = new TemporaryFolder ();

    @Test
    public void logsAnExceptionOfTheEventDispatchThreadAndCopiesTheLogPath() throws Exception
    {
        File logFolder = worksHome.newFolder ( "log" );
        System.setProperty ( "works.home", worksHome.getRoot ().getPath () );
        UncaughtExceptionHandler.install ( null );

        SwingUtilities.invokeLater ( () -> { throw new IllegalStateException ( "thrown on the EDT" ); } );
        // This empty task is queued behind the throwing task, so it returns only after that task
        // has run on the event thread, and the folder is listed afterwards.
        SwingUtilities.invokeAndWait ( () -> {} );

        File[] logs = logFolder.listFiles ();
        assertEquals ( 1, logs.length );
        assertTrue ( Files.readString ( logs [ 0 ].toPath () ).contains ( "java.lang.IllegalStateException: thrown on the EDT" ) );
        assertEquals ( logs [ 0 ].getPath (), Toolkit.getDefaultToolkit ().getSystemClipboard ().getData ( DataFlavor.stringFlavor ) );
    }

    @Test
    public void writesNoFileWhenTheLogFolderIsMissing()
    {
        System.setProperty ( "works.home", worksHome.getRoot ().getPath () );

        UncaughtExceptionHandler.handle ( new IllegalStateException ( "no log folder" ) );

        assertEquals ( 0, worksHome.getRoot ().list ().length );
    }
}
