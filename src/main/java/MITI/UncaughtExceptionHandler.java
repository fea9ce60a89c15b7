package MITI;

import MITI.util.Log;
import MITI.util.Message;
import MITI.util.SystemProperties;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

//----------------------------------------------------------------------------
/**
*   This class catches uncaught AWT exceptions and pops up an error message
*   with information about the exception.  It also writes an error log
*   file and puts its name into the clipboard.
*/

public class UncaughtExceptionHandler
{
    //------------------------------------------------------------------------
    // Private data
    //------------------------------------------------------------------------
    private static Log log = null;
    /**
     * Heap reserve that handle() releases first, so that after an OutOfMemoryError there is still
     * room to build and write the log.
     */
    private static char [] hedgedMemory;
    private static final int HEDGE_MEMORY_SIZE = 512 * 1024; // 512k of hedged memory

    //------------------------------------------------------------------------
    /**
    *   Installs this class as the AWT exception handler.
    *   @param  log Log to write error popup messages
    */
    //------------------------------------------------------------------------
    public static void install( Log log )
    {
        UncaughtExceptionHandler.log = log;
        // Since Java 7 AWT no longer reads this property: an exception thrown on the event
        // dispatch thread goes to the thread's uncaught-exception handler, which falls back on
        // the default one registered below.
        System.setProperty ( "sun.awt.exception.handler", UncaughtExceptionHandler.class.getName () );
        Thread.setDefaultUncaughtExceptionHandler ( ( thread, exception ) -> handle ( exception ) );
        // The reserve is allocated only once the handler is installed.
        hedgedMemory = new char [ HEDGE_MEMORY_SIZE ];
    }

    //------------------------------------------------------------------------
    /**
    *   Callback when an uncaught exception occurs.  This method
    *   generates a log file and popups an error message.
    *   @param thrownException Thrown exception that is being handled
    */
    //------------------------------------------------------------------------
    public static void handle ( Throwable thrownException )
    {
        // Drop the reserve and request a collection before allocating anything, so the logging
        // below can still allocate when the original failure was memory exhaustion.
        hedgedMemory = null;
        System.gc();

        File logFile = null;
        FileOutputStream logFOStream = null;

        try
        {
            String worksHome = SystemProperties.get ( "works.home" );

            // Without works.home the file goes to the system temp directory. Otherwise it goes to
            // works.home/log, and createTempFile throws if that directory is missing, which leads
            // to the fallback popup.
            if ( worksHome == null )
                logFile = File.createTempFile ( "_Error_", ".log" );
            else
                logFile = File.createTempFile ( "_Error_", ".log", new File ( worksHome + File.separator + "log" ) );

            logFOStream = new FileOutputStream ( logFile );
            // Locale.US keeps the timestamp format the same whatever the user's locale.
            String logTimeStamp = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG, Locale.US ).format ( new Date () );

            // getBytes uses the platform default charset, and lines are separated with CRLF.
            logFOStream.write ( ( "MITI Error Log:   " + logFile.getName () ).getBytes () );
            logFOStream.write ( ( "\r\nDate:             " + logTimeStamp ).getBytes () );
            logFOStream.write ( ( "\r\nUser Name:        " + System.getProperty ( "user.name" ) ).getBytes () );
            logFOStream.write ( ( "\r\nUser Directory:   " + System.getProperty ( "user.dir" ) ).getBytes () );
            logFOStream.write ( ( "\r\nOperating System: " + System.getProperty ( "os.name" ) + " - " +
                System.getProperty ( "os.arch" ) + " - " + System.getProperty ( "os.version" ) ).getBytes () );
            logFOStream.write ( ( "\r\nJava Version:     " + System.getProperty ( "java.vendor" ) + " - " + System.getProperty ( "java.version" ) ).getBytes () );
            logFOStream.write ( ( "\r\nJava VM:          " + System.getProperty ( "java.vm.vendor" ) + " - " + System.getProperty ( "java.vm.version" ) + " - " + System.getProperty ( "java.vm.name" ) ).getBytes () );
            logFOStream.write ( ( "\r\nClass Version:    " + System.getProperty ( "java.class.version" ) ).getBytes () );

            // Integer division truncates, so 1,500 bytes free is logged as 1 KB.
            long freeKB = Runtime.getRuntime().freeMemory() / 1024;
            long totalKB = Runtime.getRuntime().totalMemory() / 1024;
            NumberFormat formatter = NumberFormat.getIntegerInstance ();

            logFOStream.write ( ( "\r\nMemory Usage:     " + formatter.format ( totalKB ) + " total - " +
                formatter.format ( freeKB ) + " free = " + formatter.format ( totalKB-freeKB ) + " (Kb)" ).getBytes () );

            logFOStream.write ( ( "\r\n\r\nJava Class Path: " + System.getProperty ( "java.class.path" ) ).getBytes () );
            logFOStream.write ( ( "\r\n\r\nJava Library Path: " + System.getProperty ( "java.library.path" ) ).getBytes () );

            logFOStream.write ( ( "\r\n----------\r\n" ).getBytes () );

            // Closing this PrintStream also closes logFOStream, so the close after it has no
            // further effect.
            PrintStream thrownExceptionPrintStream = new PrintStream ( logFOStream );
            thrownException.printStackTrace ( thrownExceptionPrintStream );
            thrownExceptionPrintStream.close();

            logFOStream.close();

            // If we get here, then we are probably ok
        }
        catch ( Throwable failureT )
        {
            // Any failure while writing the log, including another Error, ends up here. The file
            // is closed, both traces go to stderr and the popup carries no file name. The return
            // skips the clipboard step and the reallocation of the reserve.
            try { if ( logFOStream != null ) logFOStream.close(); }
            catch ( Throwable closeFailureT ) {}

            failureT.printStackTrace();
            System.err.println ( "Caused by:" );
            thrownException.printStackTrace();

            // If we failed, try using the trivial method
            try { if ( log != null ) log.popupException ( thrownException, new Message( "An unexpected error has occurred.\nHowever, no log file could be saved.", Message.ERROR, ( byte ) 0 ) ); }
            catch ( Throwable msgFailureT ) {}

            return;
        }

        // Then put the log file name into the clipboard
        StringSelection logFileSelection = new StringSelection ( logFile.getPath() );
        // The selection also acts as its own clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents ( logFileSelection, logFileSelection );

        // If we succeeded in creating the log, then try to pop up a nice error dialog
        try
        {
            // Popup failures are swallowed, so handle() does not throw back into AWT from this
            // step.
            if ( log != null )
                log.popupException ( thrownException, new Message( "An unexpected error has occurred.  The error log file\n\n" + logFile.getPath() + "\n\nhas been saved, and the file name has been inserted to your clipboard. Please send an error report to MITI technical support (support@vendor.example) including this log file.", Message.ERROR, ( byte ) 0 ) );
        }
        catch ( Throwable msgFailureT ) {}

        // Reallocate the hedge memory in case another exception is thrown
        hedgedMemory = new char [ HEDGE_MEMORY_SIZE ];
    }
}
