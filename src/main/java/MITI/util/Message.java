package MITI.util;

/**
 * A message for the user: its text, its severity and its type.
 */
public class Message
{
    public static final byte WARNING = 2;
    public static final byte ERROR = 3;

    private String text;
    private byte severity;
    /**
     * The kind of message, 0 for a plain one.
     */
    private byte type;

    public Message ( String text, byte severity, byte type )
    {
        this.text = text;
        this.severity = severity;
        this.type = type;
    }

    public String getText() { return text; }
    public byte getSeverity() { return severity; }
}
