/*
 * Names each message of the MIR import and comparison with a severity and a MessageFormat pattern.
 * getMessage fills the pattern with the caller's arguments by position, and log wraps the result
 * in a Message sent to the logger.
 */
package MITI.messages.MIR;

import MITI.util.Message;
import MITI.util.log.MIRLogger;

import java.text.MessageFormat;

/**
 * The messages of the MIR import and comparison. {n} in a text takes the n-th argument.
 */
public enum MIRC
{
    /**
     * The doubled quote is how MessageFormat writes one apostrophe; a single one would quote out
     * the placeholder after it. {1} is the file's version and {0} the library's, so callers pass
     * the library version first.
     */
    XMI_VERSION_MISMATCH ( Message.ERROR, "The file''s XMI version {1} does not match the version {0} of this library" ),
    XMI_OBJECT_INVALID ( Message.ERROR, "Invalid XMI object with xmi:id {0} and xsi:type {1}: both are needed" ),
    ERROR_ATTACHING_OBJECT_TO_PARENT ( Message.ERROR, "Cannot attach {0} [{1}] to its parent {2} [{3}]" ),
    MIX_I_UNKNOWN_CHILD_CLASS_TYPE ( Message.WARNING, "Unknown type {0} of the element {1} under {2}: the object is skipped" ),
    MIX_I_UNKNOWN_ATTR_NAME ( Message.WARNING, "Unknown attribute {0} of the class {1}: it is ignored" ),
    MIX_I_UNKNOWN_OBJECT ( Message.WARNING, "The link {0} names the unknown object {1}" ),
    NO_EXACT_MATCH_FOR_MIR_OBJECT ( Message.WARNING, "{0} of side {1} has no exact match on the other side" ),
    MISSING_LINK_FOR_MIR_OBJECT ( Message.WARNING, "{0} of side {1} has no link to {2}" );

    private byte severity;
    private String text;

    private MIRC ( byte severity, String text )
    {
        this.severity = severity;
        this.text = text;
    }

    public String getMessage ( Object... args )
    {
        return MessageFormat.format ( text, args );
    }

    public void log ( MIRLogger log, Object... args )
    {
        log.log ( new Message ( getMessage ( args ), severity, ( byte ) 0 ) );
    }
}
