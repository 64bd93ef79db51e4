/*
 * Stand-in for the PLM platform's BusinessObject; the platform is not rebuilt here.
 * It reads the object's fields from the data that the Context keeps.
 */
package matrix.db;

public class BusinessObject
{
    private final String id;
    private String[] fields;

    public BusinessObject(String id)
    {
        this.id = id;
    }

    /** Fails when the context holds no object with this id. */
    public void open(Context context) throws Exception
    {
        fields = context.getObject(id);
        if (fields == null)
        {
            throw new Exception("Business object '" + id + "' does not exist");
        }
        context.openObjects.add(this);
    }

    public String getTypeName()
    {
        return fields[1];
    }

    public String getName()
    {
        return fields[2];
    }

    public String getRevision()
    {
        return fields[3];
    }

    public void close(Context context)
    {
        context.openObjects.remove(this);
    }
}
