/*
 * Stand-in for the PLM platform's JPO argument packing; the platform is not rebuilt here.
 * Arguments travel as one Java-serialized object in Base64.
 */
package matrix.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class JPO
{
    /** Packs an argument object the way a caller hands it to a program. */
    public static String[] packArgs(Object args) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(args);
        }
        return new String[] {Base64.getEncoder().encodeToString(bytes.toByteArray())};
    }

    public static Object unpackArgs(String[] args) throws Exception
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(args[0]))))
        {
            return in.readObject();
        }
    }
}
