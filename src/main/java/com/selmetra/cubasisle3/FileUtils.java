package com.selmetra.cubasisle3;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;

/**
 * @brief
 *
 * Resolves the uri of a file handed to the app to a path. Where a content uri only
 * gives the file's name, the path is "FAKEROOT/" followed by that name.
 *
 */
public class FileUtils
{
    private static final String FAKE_ROOT = "FAKEROOT/";

    private Context context;

    public FileUtils (Context context)
    {
        this.context = context;
    }

    public String getPath (Uri uri)
    {
        if (ContentResolver.SCHEME_FILE.equals (uri.getScheme()))
            return uri.getPath();

        if (!ContentResolver.SCHEME_CONTENT.equals (uri.getScheme()))
            return null;

        Cursor cursor = context.getContentResolver().query (uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (cursor == null)
            return null;

        try
        {
            if (!cursor.moveToFirst())
                return null;

            String name = cursor.getString (cursor.getColumnIndex (OpenableColumns.DISPLAY_NAME));
            return name == null ? null : FAKE_ROOT + name;
        }
        finally
        {
            cursor.close();
        }
    }

    public static boolean fileIsInDir (File file, File dir)
    {
        try
        {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith (base);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
