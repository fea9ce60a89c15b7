package MITI.sdk;

/**
 * The data type of a column, e.g. "VARCHAR(40)", kept as the text that a MIX file gives.
 */
public class MIRDataType
{
    private String value = "";

    public void setCppString ( String value )
    {
        this.value = value;
    }

    public String toString()
    {
        return value;
    }
}
