/*
 * Stand-in for the PLM platform's StringList; the platform is not rebuilt here.
 */
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String>
{
    public void addElement(String value)
    {
        add(value);
    }
}
