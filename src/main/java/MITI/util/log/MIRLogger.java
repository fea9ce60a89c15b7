package MITI.util.log;

import MITI.util.Message;

import java.io.PrintStream;

/**
 * Writes each message, with its severity, to the stream that the caller chooses.
 */
public class MIRLogger
{
    private static final String[] SEVERITY_NAMES = { "", "INFO", "WARNING", "ERROR" };
    private PrintStream stream;

    public MIRLogger ( PrintStream stream )
    {
        this.stream = stream;
    }

    public void log ( Message message )
    {
        stream.println ( SEVERITY_NAMES [ message.getSeverity () ] + ": " + message.getText () );
    }
}
