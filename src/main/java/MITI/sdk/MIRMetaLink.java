package MITI.sdk;

/**
 * A link of a MIR class to objects of a target type. A composite link makes its source the
 * parent of the linked objects; any other link is a reference.
 */
public class MIRMetaLink
{
    private short id;
    private String name;
    private short targetType;
    private boolean composite;

    public MIRMetaLink ( short id, String name, short targetType, boolean composite )
    {
        this.id = id;
        this.name = name;
        this.targetType = targetType;
        this.composite = composite;
    }

    public short getID() { return id; }
    public String getName() { return name; }
    public short getTargetType() { return targetType; }
    public boolean isComposite() { return composite; }
}
