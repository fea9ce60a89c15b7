package MITI.util;

/**
 * Access to the system properties.
 */
public class SystemProperties
{
    /**
     * @param  name
     * @return the system property of that name, or null when it is not set
     */
    public static String get ( String name )
    {
        return System.getProperty ( name );
    }
}
