/*
 * Stand-in for the PLM platform's MQL command runner; the platform is not rebuilt here.
 * It runs only the commands that the adaptor issues, on the data that the Context keeps;
 * "$1" stands for the first argument:
 *   print bus $1 select <field> ... dump   the object with that id or physical id, its fields joined with ","
 *   print type $1 select derived dump      the type's parent type, "" for none
 *   notice $1, error $1                    kept on the Context as the message for the user
 * Any other command fails.
 */
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class MqlUtil
{
    public static String mqlCommand(Context context, String command, String[] args) throws Exception
    {
        String[] words = command.split(" ");
        if (command.matches("(notice|error) \\$1"))
        {
            context.setMessage(words[0], args[0]);
            return "";
        }
        if (command.matches("print bus \\$1 select( \\w+)+ dump"))
        {
            String[] object = context.getObject(args[0]);
            if (object == null)
            {
                throw new Exception("Business object '" + args[0] + "' does not exist");
            }
            StringBuilder result = new StringBuilder();
            for (int i = 4; i < words.length - 1; i++)
            {
                int field = Context.OBJECT_FIELDS.indexOf(words[i]);
                if (field < 0)
                {
                    throw new Exception("Unknown select: " + words[i]);
                }
                result.append(i > 4 ? "," : "").append(object[field]);
            }
            return result.toString();
        }
        if (command.equals("print type $1 select derived dump"))
        {
            String parent = context.getParentType(args[0]);
            if (parent == null)
            {
                throw new Exception("Type '" + args[0] + "' does not exist");
            }
            return parent;
        }
        throw new Exception("Command not run by the stand-in: " + command);
    }
}
