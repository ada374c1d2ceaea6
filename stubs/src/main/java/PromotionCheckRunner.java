// Stand-in for the PLM server's part of a promote check (stubs/: the server is a host program and is not rebuilt).
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import matrix.db.Context;

/**
 * Usage: PromotionCheckRunner <database.properties> <user> <role> <objectId> <currentState> <nextState>
 * Prints each notice sent as "notice: <text>", then "result: 0" (allowed) or "result: 1" (rejected).
 */
public class PromotionCheckRunner
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 6) {
            System.err.println("Usage: PromotionCheckRunner <database.properties> <user> <role> <objectId> <currentState> <nextState>");
            System.exit(2);
        }
        Properties database = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
            database.load(in);
        }
        Context context = new Context(database, args[1], args[2]);
        String[] promotion = { args[3], args[4], args[5] };
        int result = new VTCPredefinedPromotionChecks_mxJPO(context, promotion).MainEntryPromotionChecks(context, promotion);
        for (String notice : context.getNotices())
            System.out.println("notice: " + notice);
        System.out.println("result: " + result);
    }
}
