// Stand-in for the PLM server's own class (stubs/: the server is a host program and is not rebuilt).
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The stand-in's query kernel. It puts the args in for $1, $2… and answers, from the context's
 * database, the commands that the README lists; any other command throws.
 */
public class MqlUtil
{
    private static final Pattern TERM = Pattern.compile("\\s*(.+?)\\s+(==|!=|matchlist)\\s+(.*?)\\s*");
    private static final Pattern OPERAND = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)");

    public static String mqlCommand(Context context, String command, String[] args) throws MatrixException
    {
        Properties db = context.getDatabase();
        List<String> t = new ArrayList<String>();
        // The command is split on white space before $n is replaced, so an argument keeps its
        // spaces, but a quoted value written into the command itself is cut into several words,
        // unlike MQL, where quotes hold them together; $1 takes args[0].
        for (String token : command.trim().replaceAll(";$", "").split("\\s+"))
            t.add(token.matches("\\$\\d+") ? args[Integer.parseInt(token.substring(1)) - 1] : token);
        if (t.size() == 2 && t.get(0).equals("notice")) {
            context.getNotices().add(t.get(1));
            return "";
        }
        String verb = t.size() > 2 ? t.get(0) + " " + t.get(1) : t.get(0);
        int d = t.lastIndexOf("dump");
        String sep = d >= 0 && d + 1 < t.size() ? t.get(d + 1) : "";
        if (verb.equals("list page"))
            return db.containsKey("page." + t.get(2)) ? t.get(2) : "";
        if (verb.equals("list person") && d > 3)
            return String.join(sep, values(db, "person", t.get(2), t.subList(4, d)));
        if (verb.matches("print (bus|type|attribute|page)|expand bus") && !exists(db, t.get(1), t.get(2)))
            throw new MatrixException(t.get(1) + " '" + t.get(2) + "' does not exist");
        if (verb.startsWith("print ") && d > 3)
            return String.join(sep, values(db, t.get(1), t.get(2), t.subList(4, d)));
        if (verb.equals("expand bus") && d > 0) {
            // expand bus <id> recurse to 1 from select bus <selects> where <bus where> select rel where <rel where> dump <sep>
            int w = t.indexOf("where"), w2 = t.lastIndexOf("where");
            StringBuilder out = new StringBuilder();
            for (String key : new TreeSet<String>(db.stringPropertyNames())) {
                if (!key.startsWith("rel.") || !key.endsWith(".from") || !t.get(2).equals(db.getProperty(key)))
                    continue;
                String rel = key.substring(4, key.length() - 5), child = db.getProperty("rel." + rel + ".to");
                if (!matches(db, "rel", rel, t.get(w2 + 1)) || !matches(db, "bus", child, t.get(w + 1)))
                    continue;
                List<String> line = new ArrayList<String>(Arrays.asList("1", db.getProperty("rel." + rel + ".type"), "to"));
                line.addAll(values(db, "bus", child, Arrays.asList("type", "name", "revision")));
                line.addAll(values(db, "bus", child, t.subList(9, w)));
                out.append(String.join(sep, line)).append('\n');
            }
            return out.toString();
        }
        // Any command outside the few forms above throws in this stub, whereas the server's MQL
        // runs the whole language.
        throw new MatrixException("Unknown command: " + command);
    }

    private static boolean exists(Properties db, String kind, String name)
    {
        if (kind.equals("page"))
            return db.containsKey("page." + name);
        for (String key : db.stringPropertyNames())
            if (key.startsWith(kind + "." + name + ".") || kind.equals("type")
                    && key.matches("(bus|rel)\\..*\\.type|type\\..*\\.derived") && name.equals(db.getProperty(key)))
                return true;
        return false;
    }

    private static List<String> values(Properties db, String kind, String name, List<String> selects)
    {
        List<String> out = new ArrayList<String>();
        for (String select : selects)
            out.addAll(select(db, kind, name, select));
        return out;
    }

    /** The values of one select on an object; a select with no value gives none. */
    private static List<String> select(Properties db, String kind, String name, String select)
    {
        // Keywords are case-insensitive, what stands in brackets is not.
        StringBuilder key = new StringBuilder();
        int depth = 0, dot = -1;
        for (char c : select.replaceFirst("(?i)\\.value$", "").toCharArray()) {
            depth += c == '[' ? 1 : c == ']' ? -1 : 0;
            if (c == '.' && depth == 0 && dot < 0)
                dot = key.length();
            key.append(depth > 0 ? c : Character.toLowerCase(c));
        }
        String k = key.toString();
        List<String> out = new ArrayList<String>();
        String stored = db.getProperty(kind.equals("page") && k.equals("content") ? "page." + name : kind + "." + name + "." + k);
        if (stored != null) {
            out.add(stored);
            return out;
        }
        String head = dot < 0 ? k : k.substring(0, dot), rest = dot < 0 ? null : k.substring(dot + 1);
        String link = head.matches("type|project|interface|derived|from|to") ? db.getProperty(kind + "." + name + "." + head) : null;
        if (link != null) {
            String target = head.equals("derived") ? kind : head.matches("from|to") ? "bus" : head;
            for (String next : link.split(","))
                if (rest == null)
                    out.add(next.trim());
                else
                    out.addAll(select(db, target, next.trim(), rest));
            return out;
        }
        if (k.equals("id") || k.equals("name"))
            out.add(name);
        else if (k.equals("abstract") && kind.equals("type"))
            out.add("FALSE");
        if (rest != null || !k.matches("kindof(\\[.*\\])?|allparents"))
            return out;
        List<String> chain = new ArrayList<String>();    // the type itself, then its parents up to the root
        for (String type = name; type != null; type = db.getProperty(kind + "." + type + ".derived"))
            chain.add(type);
        if (k.equals("kindof"))
            out.add(chain.get(chain.size() - 1));
        else if (k.startsWith("kindof["))
            out.add(chain.contains(k.substring(7, k.length() - 1)) ? "TRUE" : "FALSE");
        else if (k.equals("allparents"))
            out.addAll(chain.subList(1, chain.size()));
        return out;
    }

    /** A where clause: terms joined by &&, each "<select> ==|!=|matchlist <value(s)>". */
    private static boolean matches(Properties db, String kind, String name, String where) throws MatrixException
    {
        for (String term : where.split("&&")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches())
                throw new MatrixException("Bad where clause: " + where);
            List<String> have = select(db, kind, name, m.group(1));
            List<String> operands = new ArrayList<String>();
            for (Matcher o = OPERAND.matcher(m.group(3)); o.find(); )
                operands.add(o.group(1) != null ? o.group(1) : o.group(2) != null ? o.group(2) : o.group(3));
            boolean hit = m.group(2).equals("matchlist")
                    ? have.stream().anyMatch(Arrays.asList(operands.get(0).split(Pattern.quote(operands.get(1))))::contains)
                    : have.contains(operands.get(0)) == m.group(2).equals("==");
            if (!hit)
                return false;
        }
        return true;
    }
}
