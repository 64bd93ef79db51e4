/*
 * Stand-in for the PLM platform's Context; the platform is a host program and is not rebuilt here.
 * It carries the user and the session language, the platform's data kept in memory (types with
 * their parent type, business objects, those open), and the last message raised for the user.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Context
{
    /** The fields kept for a business object, in the order that addObject takes them. */
    public static final List<String> OBJECT_FIELDS = Arrays.asList("id", "type", "name", "revision", "current", "physicalid");

    private final String user;
    private final Session session;
    private final Map<String, String> parentTypes = new HashMap<String, String>();
    private final List<String[]> objects = new ArrayList<String[]>();
    /** The business objects opened and not yet closed. */
    public final List<BusinessObject> openObjects = new ArrayList<BusinessObject>();
    private String messageKind;
    private String message;

    public Context(String user, String language)
    {
        this.user = user;
        this.session = new Session(language);
    }

    public String getUser()
    {
        return user;
    }

    public Session getSession()
    {
        return session;
    }

    /** Declares a type; parentType is "" for a type derived from no other. */
    public void addType(String type, String parentType)
    {
        parentTypes.put(type, parentType);
    }

    /** The parent type of a declared type, or null for an unknown type. */
    public String getParentType(String type)
    {
        return parentTypes.get(type);
    }

    public void addObject(String id, String type, String name, String revision, String current, String physicalId)
    {
        objects.add(new String[] {id, type, name, revision, current, physicalId});
    }

    /** The fields of the object with this id or physical id, or null when there is none. */
    public String[] getObject(String idOrPhysicalId)
    {
        for (String[] object : objects)
        {
            if (object[0].equals(idOrPhysicalId) || object[5].equals(idOrPhysicalId))
            {
                return object;
            }
        }
        return null;
    }

    /** Keeps the message raised for the user; kind is "notice" or "error". */
    public void setMessage(String kind, String text)
    {
        messageKind = kind;
        message = text;
    }

    public String getMessageKind()
    {
        return messageKind;
    }

    public String getMessage()
    {
        return message;
    }

    /** The session of a context: its language. */
    public static class Session
    {
        private final String language;

        Session(String language)
        {
            this.language = language;
        }

        public String getLanguage()
        {
            return language;
        }
    }
}
