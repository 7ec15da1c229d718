// Stand-in for the native (C++/Qt) engine that loads the app's classes and implements their `native`
// methods. The shadows of this package implement them under Robolectric: each call is recorded here
// with its arguments (for a run or a test to read) and printed as one line.
package engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

public final class Engine
{
    public static final class Call
    {
        public final String name;
        public final Object[] args;

        Call (String name, Object[] args)
        {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString()
        {
            String text = Arrays.deepToString (args);
            return name + "(" + text.substring (1, text.length() - 1) + ")";
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private Engine() {}

    static void record (String name, Object... args)
    {
        Call call = new Call (name, args);
        synchronized (calls)
        {
            calls.add (call);
        }
        System.out.println ("engine <- " + call);
    }

    /** The arguments of each call of that name, in order. */
    public static List<Object[]> calls (String name)
    {
        List<Object[]> found = new ArrayList<>();
        synchronized (calls)
        {
            for (Call call : calls)
            {
                if (call.name.equals (name))
                    found.add (call.args);
            }
        }
        return found;
    }

    /** The arguments of the last call of that name, or null where there was none. */
    public static Object[] last (String name)
    {
        List<Object[]> found = calls (name);
        return found.isEmpty() ? null : found.get (found.size() - 1);
    }

    public static void clear()
    {
        synchronized (calls)
        {
            calls.clear();
        }
    }

    /** The engine's import folder (created) under the app's external files dir, and the name in it. */
    public static String importPath (String filename)
    {
        File dir = new File (RuntimeEnvironment.getApplication().getExternalFilesDir (null), "Import");
        dir.mkdirs();
        return new File (dir, filename).getPath();
    }

    /** The path itself where nothing is there yet, else the first free "name-N.ext" beside it. */
    static String safePath (String path)
    {
        File file = new File (path);
        if (!file.exists())
            return path;

        String name = file.getName();
        int dot = name.lastIndexOf ('.');
        String stem = dot > 0 ? name.substring (0, dot) : name;
        String ext = dot > 0 ? name.substring (dot) : "";
        for (int n = 1; ; n++)
        {
            File candidate = new File (file.getParentFile(), stem + "-" + n + ext);
            if (!candidate.exists())
                return candidate.getPath();
        }
    }
}
