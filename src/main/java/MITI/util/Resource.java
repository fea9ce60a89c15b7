package MITI.util;

import java.util.ResourceBundle;

/**
 * A properties bundle read from the classpath, e.g. MIR.properties for the name "MIR".
 */
public class Resource
{
    private ResourceBundle bundle;

    public Resource ( String name )
    {
        bundle = ResourceBundle.getBundle ( name );
    }

    /**
     * @param  key
     * @return the bundle's string for that key
     */
    public String uiString ( String key )
    {
        return bundle.getString ( key );
    }
}
