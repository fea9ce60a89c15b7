package MITI.util;

import javax.swing.JOptionPane;

/**
 * Shows messages to the user of a GUI program.
 */
public class Log
{
    /**
     * Pops up a modal error dialog with the message's text and the exception.
     * @param  exception
     * @param  message
     */
    public void popupException ( Throwable exception, Message message )
    {
        JOptionPane.showMessageDialog ( null, message.getText () + "\n\n" + exception, "Error", JOptionPane.ERROR_MESSAGE );
    }
}
