// Stand-in for the PLM server's own class (stubs/: the server is a host program and is not rebuilt).
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * A user's connection to the stand-in's database (a java.util.Properties, laid out as the README
 * says), with the user's role, the context's custom data and the notices sent to the user.
 */
public class Context
{
    private final Properties database;
    private final String user;
    private final Session session;
    private final Map<String, String> customData = new HashMap<String, String>();
    private final List<String> notices = new ArrayList<String>();

    public Context(Properties database, String user, String role)
    {
        this.database = database;
        this.user = user;
        this.session = new Session(role);
    }

    public Properties getDatabase()
    {
        return database;
    }

    public String getUser()
    {
        return user;
    }

    public Session getSession()
    {
        return session;
    }

    public String getCustomData(String key)
    {
        return customData.get(key);
    }

    public void setCustomData(String key, String value)
    {
        customData.put(key, value);
    }

    /** The notices sent by the "notice" command, in the order they were sent. */
    public List<String> getNotices()
    {
        return notices;
    }

    /** The session's role and locale. */
    public static class Session
    {
        private final String role;

        Session(String role)
        {
            this.role = role;
        }

        public String getRole()
        {
            return role;
        }

        public Locale getLocale()
        {
            // This stub always gives English, whereas the server's session gives the locale the
            // user connected with.
            return Locale.ENGLISH;
        }
    }
}
