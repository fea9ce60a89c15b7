package MITI.sdk;

/**
 * An attribute of a MIR class: its numeric ID, its name and the Java class of its value.
 */
public class MIRMetaAttribute
{
    private short id;
    private String name;
    private Class javaClass;
    /**
     * True when javaClass is a wrapper type, set through setCppString rather than a String
     * constructor.
     */
    private boolean wrapped;

    public MIRMetaAttribute ( short id, String name, Class javaClass, boolean wrapped )
    {
        this.id = id;
        this.name = name;
        this.javaClass = javaClass;
        this.wrapped = wrapped;
    }

    public short getID() { return id; }
    public String getName() { return name; }

    /**
     * @return the name of the value's class, e.g. "java.lang.Integer"
     */
    public String getPhysicalType() { return javaClass.getName (); }

    /**
     * @return the name of the wrapper class, or null when the value is a plain type
     */
    public String getWrapperType() { return wrapped ? javaClass.getName () : null; }

    public Class getWrapperTypeJavaClass() { return wrapped ? javaClass : null; }

    /**
     * Every attribute of this model holds a single value, at index 0.
     */
    public boolean isMonovalued() { return true; }
}
