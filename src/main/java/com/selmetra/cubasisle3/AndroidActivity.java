/*
 * Connects an Android activity that hosts a Qt app to native code. It passes lifecycle events,
 * files received by intents or pickers, audio and MIDI device changes, Play Billing results and
 * memory warnings to native methods. It also exposes static entry points that reach the live
 * activity through thisActivity. Import copies run on a one-thread executor, so they happen one at
 * a time in the order they were queued. A file that arrives before the app reports itself loaded
 * is staged in mFileToImport and moved once appLoaded or onResume finds appIsLoaded set.
 */
package com.selmetra.cubasisle3;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bugsnag.android.Bugsnag;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * Implements the billing purchase and acknowledgement listeners itself, so billing results arrive
 * at onPurchasesUpdated and onAcknowledgePurchaseResponse on this activity, while
 * ComponentCallbacks2 supplies onTrimMemory.
 */
public class AndroidActivity extends QtActivity
    implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, ComponentCallbacks2
{
    private static final String LOG_TAG = "CB3.Activity";
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them, so each
     * must stay distinct from the others.
     */
    private static final int REQUEST_CODE_NOTEPAD = 1;
    private static final int REQUEST_CODE_OPEN_FILES = 2;
    private static final int REQUEST_CODE_OPEN_LEGACY_DIR = 3;

    /**
     * The single live activity, set in onCreate and cleared in onDestroy. Static methods reach
     * instance state through it, so they must cope with null before creation and after
     * destruction.
     */
    private static AndroidActivity thisActivity;

    /**
     * Obtained in onCreate from a package context of this app; copyAssets refuses to run while it
     * is null.
     */
    private AssetManager assetManager = null;
    /**
     * Tree URI chosen in the legacy folder picker; importLegacyDir returns at once until
     * onActivityResult has set it.
     */
    private Uri legacyImportUri = null;

    /**
     * One worker thread, so import jobs queued from onActivityResult and importLegacyDir run
     * strictly one after another and never overlap.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool (1);
    /**
     * Created lazily on the first rating request and reused afterwards.
     */
    private ReviewManager reviewManager = null;

    /**
     * A file staged in app-private storage by copyImportFile; importFile moves it to its import
     * path and clears this field once the app is loaded.
     */
    private File mFileToImport = null;

    /**
     * Order matters here: assets go to native code first, then any incoming file is staged,
     * permissions are requested, the launch key is forwarded, audio and MIDI callbacks are set up,
     * and billing connects without querying pending purchases.
     */
    @Override
    public void onCreate (Bundle b)
    {
        super.onCreate (b);
  
        // Must be set before the audio scan further down, which reads thisActivity to get the
        // context.
        thisActivity = this;

        String packageName = getApplicationContext().getPackageName();
        try
        {
            // A package context for this app's own package with flags 0 yields its assets; on
            // failure assetManager stays null and copyAssets later returns false.
            assetManager = createPackageContext (packageName,0).getAssets();
            setAssetManager (assetManager);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e (LOG_TAG, String.format ("Error creating context for '%s'", packageName), e);
        }

        Intent intent = getIntent();
        Uri intentData = intent.getData();
        // A view-style intent carries the file in its data URI; a share intent carries it in
        // EXTRA_STREAM instead and is only taken when it also has a type.
        if (intentData != null)
        {
            copyImportFile (intentData);
        }
        else
        {
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals (action) && type != null)
            {
                Uri fileUri = intent.getParcelableExtra (Intent.EXTRA_STREAM);
                if (fileUri != null)
                    copyImportFile (fileUri);
            }
        }

        requestAppPermissions();
    
        // Optional extra; a missing or empty content_key leaves the launch action unset.
        String intentKey = intent.getStringExtra ("content_key");
        if (intentKey != null && !intentKey.isEmpty())
            setLaunchAction (intentKey);

        AudioManager mgr = (AudioManager) getApplicationContext().getSystemService (Context.AUDIO_SERVICE);
        // Feeding the current outputs through the callback runs one full scan at startup, because
        // the callback ignores the array it gets and rescans both inputs and outputs.
        audioDeviceCallback.onAudioDevicesAdded (mgr.getDevices (AudioManager.GET_DEVICES_OUTPUTS));
        mgr.registerAudioDeviceCallback (audioDeviceCallback, null);
            
        midiManager = (MidiManager) getApplicationContext().getSystemService (Context.MIDI_SERVICE);
        // A Handler created with no arguments binds to the calling thread's looper, which in
        // onCreate is the main thread, so MIDI device events are delivered there.
        midiManager.registerDeviceCallback (midiDeviceCallback, new Handler());
        
        // Passing false means no pending-purchase query on connect; onResume and appLoaded ask for
        // it once the app is loaded.
        initShop (false);
    }
    
    /**
     * Returns the SDK level of the running device, for example 33 on Android 13.
     */
    static public int getAndroidVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The exclusive core set is read again on each resume and passed to native code; an empty
        // array means the query was not supported.
        setExclusiveCores (getExclusiveCores());

        // Native import, audio and purchase work is only started once the app is loaded; before
        // that, appLoaded performs the same import and purchase steps itself.
        if (appIsLoaded)
        {
            importFile();
            audioWakeup();
            updatePendingPurchases();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Audio is only put to sleep after loading, which mirrors audioWakeup in onResume.
        if (appIsLoaded)
        {
            audioSleep();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The project is saved on every stop, whether or not the activity is finishing.
        saveProject();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // quitApp runs before the callbacks are unregistered and before the static state is reset,
        // so a later activity starts unloaded and waits for appLoaded again.
        quitApp();
        ((AudioManager) getApplicationContext().getSystemService (Context.AUDIO_SERVICE)).unregisterAudioDeviceCallback (audioDeviceCallback);
        midiManager.unregisterDeviceCallback (midiDeviceCallback);
        
        thisActivity = null;
        appIsLoaded = false;
    }

    /**
     * Only the RUNNING_LOW and RUNNING_CRITICAL levels send a warning; background trim levels are
     * ignored. The warning runs on a new thread so this callback returns at once.
     */
    @Override
    public void onTrimMemory (int level)
    {
        if (   level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
            || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        {
            Thread thread = new Thread (new Runnable()
            {
                public void run()
                {
                    lowMemoryWarning();
                }
            });
            thread.setPriority (Thread.NORM_PRIORITY);
            thread.start();
        }
    }

    /**
     * Returns available memory in MiB, or 0 when the system flags low memory. For example, an
     * availMem of 524288000 bytes divided by 1048576 gives 500.0.
     */
    private float getFreeMemory()
    {
        final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) getSystemService (Context.ACTIVITY_SERVICE);
        am.getMemoryInfo (memInfo);
        return memInfo.lowMemory ? 0.0f : (float) memInfo.availMem / 1048576;
    }

    /**
     * Marks the app loaded and tags crash reports with the given ID as user ID and as the name
     * User followed by the ID, for example User42. It then runs the work deferred until now:
     * moving the staged import file and acknowledging pending purchases. appIsLoaded is set even
     * when no activity exists.
     */
    public static void appLoaded (String crashReportId)
    {
        appIsLoaded = true;

        Bugsnag.setUser (crashReportId, "", "User" + crashReportId);
        
        Log.d (LOG_TAG, "Crash Report ID: " + crashReportId);
         
        if (thisActivity != null)
        {
            thisActivity.importFile();
            thisActivity.updatePendingPurchases();
        }
        else
            Log.e (LOG_TAG, "App loaded but no activity found");
    }

    /**
     * Builds a name-based UUID from the ANDROID_ID bytes, so the same ID always gives the same
     * UUID. Returns an empty string when the ID is null or equals the constant below, and also
     * when an exception is thrown before the UUID is assigned.
     */
    public static String getUniqueDeviceId()
    {
        String uuid = "";
        try
        {
            ContentResolver cr   = thisActivity.getContentResolver();
            String androidId     = Settings.Secure.getString (cr, Settings.Secure.ANDROID_ID);
            final String nonUniqueAndroidId = "9774d56d682e549c";
            if (androidId == null || nonUniqueAndroidId.equals (androidId))
                return "";

            uuid = UUID.nameUUIDFromBytes (androidId.getBytes (StandardCharsets.UTF_8)).toString();
            Log.d (LOG_TAG, String.format ("Device UUID: %s (%s)", uuid, androidId));
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, "Failed to get device ID", e);
        }
        return uuid;
    }

    public boolean checkExternalStorage()
    {
        // True only in the MEDIA_MOUNTED state; a read-only mount counts as not available.
        return Environment.getExternalStorageState().equals (Environment.MEDIA_MOUNTED);
    }

    /**
     * The edited text comes back through onActivityResult under REQUEST_CODE_NOTEPAD and is passed
     * to setNotepadText; with no activity the call does nothing.
     */
    public static void launchNotepadActivity (String txt)
    {
        if (thisActivity != null)
        {
            Intent intent = new Intent (thisActivity.getApplicationContext(), NotepadActivity.class);
            intent.putExtra (NotepadActivity.EXTRA_TEXT, txt);
            thisActivity.startActivityForResult (intent, REQUEST_CODE_NOTEPAD);
        }
    }

    /**
     * The ordinals are sent to native code as ints, so the constant order is part of that
     * contract: Success is 0, Error 1 and InvalidDir 2.
     */
    private static enum LegacyImportStatus
    {
        Success,
        Error,
        InvalidDir
    }

    private static void finishLegacyImport (LegacyImportStatus status)
    {
        finishLegacyImport (status.ordinal());
    }

    /**
     * One child entry of a picked document tree. uri is a tree-based document URI, which can be
     * listed again for a directory or opened for a file.
     */
    public static class DocumentData
    {
        public Uri uri;
        public String name;
        public boolean isDirectory;
        public long size;
        public DocumentData (Uri uri, String name, boolean isDirectory, long size)
        {
            this.uri = uri;
            this.name = name;
            this.isDirectory = isDirectory;
            this.size = size;
        }
    }

    /**
     * Lists the direct children of a tree URI with a DocumentsContract query and marks entries
     * whose MIME type is the directory type. A failing query is logged and returns whatever
     * entries were gathered, possibly none. Callers therefore get an empty array for an empty
     * folder and for a failure alike.
     */
    public AndroidActivity.DocumentData[] listFilesWithUri (Uri uri)
    {
        final ContentResolver resolver = getContentResolver();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree (uri, DocumentsContract.getDocumentId (uri));
        ArrayList<DocumentData> dataArr = new ArrayList<DocumentData>();
        Cursor c = null;
        try
        {
            c = resolver.query (childrenUri, new String[]
                { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                  DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                  DocumentsContract.Document.COLUMN_MIME_TYPE,
                  DocumentsContract.Document.COLUMN_SIZE },
                null, null, null);

            // The column indices follow the order of the projection above: ID, display name, MIME
            // type, size.
            while (c.moveToNext())
            {
                final String docId = c.getString (0);
                final String name  = c.getString (1);
                final String mime  = c.getString (2);
                final long size    = c.getLong   (3);
    
                Uri fileUri = DocumentsContract.buildDocumentUriUsingTree (uri, docId);
                // Each child URI is built from the original tree URI, so grants on the tree also
                // cover the children.
                dataArr.add (new DocumentData (fileUri, name, mime.equals (DocumentsContract.Document.MIME_TYPE_DIR), size));
            }
        }
        catch (Exception e)
        {
            Log.w (LOG_TAG, "Failed query: " + e);
        }
        finally
        {
            if (c != null)
                c.close();
        }
        return dataArr.toArray (new DocumentData [dataArr.size()]);
    }

    // recursive function
    private boolean equalBySize (DocumentData data, File file, DocumentData[] fileArr)
    {
        // Compares a picked tree with a local path by structure and byte sizes only. Directories
        // must hold the same number of entries, and each child must match recursively by name.
        // Files must have equal length. fileArr holds the children of data and is null for files.
        // A missing path, a type mismatch or a listing error gives false.
        if (!file.exists())
            return false;
            
        if (data.isDirectory && file.isDirectory())
        {
            long numFiles = 0;
            try (Stream<Path> list = Files.list (Paths.get (file.toString())))
            {
                // Files.list counts direct entries only, hidden files included, and the stream is
                // closed by try-with-resources.
                numFiles = list.count();
            }
            catch (IOException e)
            {
                Log.e (LOG_TAG, String.format ("Listing directory '%s' failed", file), e);
                return false;
            }

            // An extra or missing local entry fails here before any child is compared, for example
            // 3 local entries against 2 picked ones.
            if (numFiles != fileArr.length)
                return false;

            for (DocumentData d : fileArr)
            {
                // The local child is found by display name, so a renamed file counts as absent and
                // the trees differ.
                File f = new File (file + File.separator + d.name);
                DocumentData[] dataArr = d.isDirectory ? listFilesWithUri (d.uri) : null;
                if (!equalBySize (d, f, dataArr))
                    return false;
            }
        }
        else
        {
            // A picked directory against a local file, or a picked file against a local directory,
            // never counts as equal.
            if (data.isDirectory || !file.isFile())
                return false;
            
            if (data.size != file.length())
                return false;
        }

        return true;
    }
    
    /**
     * Copies the whole picked legacy tree into the document path on the executor thread. Files are
     * counted first so that progress runs from 0 to 1. The status goes to native code first and
     * the import end second, with the number of files copied. On failure that number stays 0 even
     * if some files were already written.
     */
    public void importLegacyDir()
    {
        if (legacyImportUri == null)
            return;

        executorService.execute (new Runnable()
        {
            @Override
            public void run()
            {
                Log.d (LOG_TAG, "Legacy file import: starting...");
                notifyImportBegin();
                
                DocumentData[] files = listFilesWithUri (legacyImportUri);
                // Walks the whole tree once just to count files; the copy below lists every folder
                // again.
                int numFiles = countDocumentsInTree (files);
                File dest = new File (getDocumentPath());

                Log.d (LOG_TAG, String.format ("Import: files:%s dest:%s", numFiles, dest.toString()));

                int totalNumFiles = 0;
                boolean ok = true;
                try
                {
                    totalNumFiles = importDocumentTree (files, dest, numFiles, 0);
                }
                catch (IOException e)
                {
                    Log.e (LOG_TAG, "Error importing legacy dir", e);
                    ok = false;
                }
                
                finishLegacyImport (ok ? LegacyImportStatus.Success : LegacyImportStatus.Error);
                notifyImportEnd (totalNumFiles, false);
            }
        });
    }

    /**
     * Copies one document into dir. With safeImport, the name goes through getSafePath and the
     * result must resolve inside dir. Without it, dir is already the complete target file. An
     * existing target is left as it is and counts as success. On a failed copy the partial file is
     * deleted and false is returned.
     */
    private boolean importDocumentFile (DocumentData data, File dir, boolean safeImport)
    {
        File file = dir;
        if (safeImport)
        {
            String filePath = file + File.separator + data.name;
            file = new File (getSafePath (filePath));
            // Rejects names such as .. or names with separators that would resolve outside the
            // target folder.
            if (!isInsideDir (file, dir))
            {
                Log.e (LOG_TAG, String.format ("Import: invalid file name '%s'", data.name));
                return false;
            }
        }

        // Existing files are skipped, not overwritten, so running an import again only adds files
        // that are new.
        if (file.exists())
        {
            Log.w (LOG_TAG, String.format ("Import: file '%s' already exists", file.toString()));
            return true;
        }

        boolean ok = true;
        try (InputStream is = getContentResolver().openInputStream (data.uri);
             FileOutputStream os = new FileOutputStream (file))
        {
            // Streams in 1 KiB chunks until read returns -1; both streams are closed by the
            // try-with-resources block, even on failure.
            byte[] buffer = new byte[1024];
            int read;
            while((read = is.read(buffer)) != -1)
                os.write (buffer, 0, read);
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, "Document import failed", e);
            ok = false;
        }
        
        // The partial output is removed only when the copy failed; a failing delete is logged and
        // the result stays false.
        if (!ok)
        {
            try
            {
                file.delete();
            }
            catch (Exception e)
            {
                Log.e (LOG_TAG, "Failed to delete file", e);
            }
        }
        
        return ok;
    }

    /**
     * True as soon as any directory named exactly Projects or Audio appears. Files with those
     * names do not count, and an empty listing gives false.
     */
    private boolean isRootDocumentsData (DocumentData[] files)
    {
        boolean hasProjects = false;
        boolean hasAudio = false;
        for (DocumentData d : files)
        {
            if (d.isDirectory)
            {
                if (!hasProjects && d.name.compareTo ("Projects") == 0)
                    hasProjects = true;
                else if (!hasAudio && d.name.compareTo ("Audio") == 0)
                    hasAudio = true;
            }
            
            if (hasProjects || hasAudio)
                return true;
        }
        return false;
    }

    /**
     * Counts files recursively, not directories, and an empty folder adds 0. For example, a folder
     * with two files and a subfolder holding one file gives 3.
     */
    private int countDocumentsInTree (DocumentData[] files)
    {
        int count = 0;
        for (DocumentData d : files)
        {
            if (d.isDirectory)
                count += countDocumentsInTree (listFilesWithUri (d.uri));
            else
                ++count;                
        }
        return count;
    }
    
    /**
     * Recreates the picked tree under destDir. The running count of imported files is passed
     * through the recursion and returned. Progress is that count over numFiles, so the 3rd of 12
     * files reports 0.25. Any failure with a file or directory throws and ends the whole import.
     */
    private int importDocumentTree (DocumentData[] files, File destDir, int numFiles, int numImportedFiles) throws IOException
    {
        destDir.mkdirs();
        // mkdirs returns false when the folder already exists, so success is judged by isDirectory
        // afterwards.
        if (!destDir.isDirectory())
            throw new IOException ("couldn't create directory");

        for (DocumentData d : files)
        {
            if (d.isDirectory)
            {
                File d_dest = new File (destDir + File.separator + d.name);
                // A child folder name that would resolve outside destDir, such as .., ends the
                // import with an exception.
                if (!isInsideDir (d_dest, destDir))
                    throw new IOException ("invalid directory name");
                DocumentData[] subfiles = listFilesWithUri (d.uri);

                // An existing .cbp folder that matches the source by size is reused, and its files
                // are then skipped as already present. One that differs is not merged into; the
                // target becomes the path getSafePath returns for it.
                if (d.name.endsWith (".cbp") && d_dest.exists() && !equalBySize (d, d_dest, subfiles))
                {
                    d_dest = new File (getSafePath (d_dest.toString()));
                }
                
                numImportedFiles = importDocumentTree (subfiles, d_dest, numFiles, numImportedFiles);
            }
            else
            {
                if (!importDocumentFile (d, destDir, true))
                    throw new IOException ("couldn't import file");

                float progress = ++numImportedFiles / (float) numFiles;
                updateImportProgress (progress);
            }
        }
        
        return numImportedFiles;
    }

    /**
     * Sorts a picked selection into import paths. .cbp folders are copied whole to the path
     * getImportPath gives for their name, other folders are descended into, and loose files go to
     * the import path for their own name. The running count is passed through and returned, as in
     * importDocumentTree.
     */
    private int importDocuments (DocumentData[] files, File destDir, int numFiles, int numImportedFiles) throws IOException
    {
        for (DocumentData d : files)
        {
            if (d.isDirectory)
            {
                if (d.name.endsWith (".cbp"))
                {
                    File d_dest = new File (getImportPath (d.name));
                    numImportedFiles = importDocumentTree (listFilesWithUri (d.uri), d_dest, numFiles, numImportedFiles);
                }
                else
                    numImportedFiles = importDocuments (listFilesWithUri (d.uri), destDir, numFiles, numImportedFiles);
            }
            else
            {
                // safeImport is false here, so the path from getImportPath is the target file
                // itself and no inside-folder check runs.
                if (!importDocumentFile (d, new File (getImportPath (d.name)), false))
                    throw new IOException
                    ("couldn't import file");

                // Progress counts files across all levels of the recursion, for example the 5th of
                // 10 reports 0.5.
                float progress = ++numImportedFiles / (float) numFiles;
                updateImportProgress (progress);
            }
        }

        return numImportedFiles;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult (requestCode, resultCode, intent);
        Log.d (LOG_TAG, String.format ("onActivityResult: %d %d", requestCode, resultCode));

        // Notepad text is accepted whatever the result code, as long as the intent carries the
        // text extra; the file and folder branches also need RESULT_OK.
        if (requestCode == REQUEST_CODE_NOTEPAD)
        {
            if (intent != null)
            {
                String text = intent.getStringExtra (NotepadActivity.EXTRA_TEXT);
                if (text != null)
                    setNotepadText (text);
            }
        }

        else if (requestCode == REQUEST_CODE_OPEN_FILES && resultCode == RESULT_OK && intent != null)
        {
            // Read on the UI thread and captured as final values for the worker thread.
            final ClipData clipData = intent.getClipData();
            final Uri data = intent.getData();

            executorService.execute (new Runnable()
            {
                @Override
                public void run()
                {
                    int numImportedFiles = 0;
                    notifyImportBegin();
                    
                    // A single pick can arrive only in the data URI; when ClipData is present it
                    // is used and data is ignored.
                    if (clipData == null && data != null)
                    {
                        if (copyFileToInternalStorage (data, "") != null)
                            ++numImportedFiles;
                    }
                    else
                    {
                        int numFiles = clipData.getItemCount();
                        for (int i = 0; i < numFiles; i++)
                        {
                            Uri uri = clipData.getItemAt (i).getUri();
                            Log.d (LOG_TAG, "File import: " + uri);
                            if (uri != null)
                            {
                                if (copyFileToInternalStorage (uri, "") != null)
                                    ++numImportedFiles;
                            }
                            
                            // Progress counts every item tried, including null URIs and failed
                            // copies, so item 2 of 4 reports 0.5 either way.
                            float progress = (i + 1) / (float) numFiles;
                            updateImportProgress (progress);
                        }
                    }
                    
                    // The error flag is set only when no file at all was copied; a partial success
                    // reports no error.
                    notifyImportEnd (numImportedFiles, numImportedFiles == 0);
                }
            });
        }
        
        else if (requestCode == REQUEST_CODE_OPEN_LEGACY_DIR && resultCode == RESULT_OK && intent != null)
        {
            // The folder is listed on the UI thread. Native code is only told whether it looks
            // like a root with Projects or Audio; the copy itself waits for importLegacyDir.
            Uri treeUri = intent.getData();
            Context context = thisActivity;
            DocumentFile pickedDir = DocumentFile.fromTreeUri (context, treeUri);
            legacyImportUri = pickedDir.getUri();
            boolean containsRootDocuments = isRootDocumentsData (listFilesWithUri (legacyImportUri));
            
            Log.d (LOG_TAG, String.format ("Legacy file import: <%s> (%b)", legacyImportUri, containsRootDocuments));

            notifyLegacyDirSelected (containsRootDocuments);
        }
    }

    /**
     * Posts to the UI thread, which the rating API and dialogs run on; with no activity it returns
     * silently.
     */
    public static void askForRating()
    {
        if (thisActivity == null)
            return;

        thisActivity.runOnUiThread (new Runnable()
        {
            public void run()
            {
                thisActivity.requestReviewFlow();
            }
        });
    }

    /**
     * The rating client is created once. When the rating info request fails, the app's own dialog
     * is shown instead.
     */
    private void requestReviewFlow()
    {
        if (reviewManager == null)
            reviewManager = ReviewManagerFactory.create (this);

        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener (new OnCompleteListener<ReviewInfo>()
        {
            @Override
            public void onComplete (Task<ReviewInfo> task)
            {
                if (task.isSuccessful())
                {
                    ReviewInfo reviewInfo = task.getResult();
                    launchReviewFlow (reviewInfo);
                }
                else
                    showRateAppFallbackDialog();
            }
        });
    }

    /**
     * The completion listener is empty; nothing is done after the rating flow ends, whatever its
     * outcome.
     */
    private void launchReviewFlow (ReviewInfo reviewInfo)
    {
        Task<Void> flow = reviewManager.launchReviewFlow (this, reviewInfo);
        flow.addOnCompleteListener (new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete (Task<Void> task)
            {
            }
        });
    }
    
    /**
     * Yes opens the store page through the market scheme and falls back to the web page when no
     * app handles that scheme; No and dismissing the dialog do nothing.
     */
    private void showRateAppFallbackDialog()
    {
        final String appPackageName = getApplicationContext().getPackageName();

        new MaterialAlertDialogBuilder (this, R.style.AlertDialogStyle)
            .setTitle (R.string.rate_app_title)
            .setMessage (R.string.rate_app_message)
            .setPositiveButton (R.string.rate_button_yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface di, int i)
                {
                    try
                    {
                        thisActivity.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=" + appPackageName)));
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        thisActivity.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            })
            .setNegativeButton (R.string.rate_button_no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface di, int i)
                {
                }
            })
            .setOnDismissListener (new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss (DialogInterface di)
                {
                }
            })
            .show();
    }
    
    /**
     * Asks in one request for whichever of storage read and audio recording is not yet granted;
     * when both are granted nothing is requested.
     */
    private void requestAppPermissions()
    {
        List<String> permissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission (getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (!permissions.contains (Manifest.permission.READ_EXTERNAL_STORAGE))
                permissions.add (Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission (getBaseContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            if (!permissions.contains (Manifest.permission.RECORD_AUDIO))
                permissions.add (Manifest.permission.RECORD_AUDIO);
        }
        
        if (permissions.size() > 0)
            ActivityCompat.requestPermissions (this, permissions.toArray (new String [permissions.size()]), 1);
    }
    
    /**
     * Recursively copies an asset path to dst. An empty listing is treated as a file and copied
     * directly; otherwise dst is a folder and each entry is copied below it. An existing dst ends
     * the copy with false unless overwrite is set, in which case it is deleted first. A failing
     * child returns false and leaves earlier copies in place.
     */
    public static boolean copyAssets (String src, String dst, boolean overwrite)
    {
        if (thisActivity == null || thisActivity.assetManager == null)
        {
            Log.d (LOG_TAG, "No Activity or AssetManager!");
            return false;
        }

        Log.d (LOG_TAG, String.format ("Copy assets '%s' -> '%s'%s", src, dst, overwrite ? " (overwrite)" : ""));

        try
        {
            String [] assets = thisActivity.assetManager.list (src);
            File dstFile = new File (dst);
            if (dstFile.exists())
            {
                if (!overwrite)
                    return false;

                // The old target is removed as a whole, so no stale files from an earlier copy
                // survive under an overwritten folder.
                deleteFiles (dst);
            }
            
            if (assets.length == 0)
                thisActivity.copyFile (src, dst);
            else
            {
                // Created only for folders; the children's targets then never exist yet, so their
                // own existence checks pass.
                if (!dstFile.exists())
                    dstFile.mkdirs();
                for (int i = 0; i < assets.length; ++i)
                    if (!copyAssets (src + File.separator + assets[i], dst + File.separator + assets[i], overwrite))
                        return false;
            }
        }
        catch (IOException e)
        {
            Log.e (LOG_TAG, "Error copying assets", e);
            return false;
        }
        
        return true;
    }
    
    /**
     * Streams one asset file to dst. Both streams are closed in finally, and the output is flushed
     * before it closes. Any IOException reaches copyAssets.
     */
    private void copyFile (String src, String dst) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = assetManager.open (src);
            out = new FileOutputStream (dst);
    
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read (buffer)) != -1)
                out.write (buffer, 0, read);
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
            if (out != null)
            {
                out.flush();
                out.close();
            }
        }
    }

    /**
     * Deletes a file or a whole folder tree. Files are removed as they are visited and each folder
     * after its contents, so every folder is already empty when it is deleted.
     */
    private static void deleteFiles (String srcPath) throws IOException
    {
        Path path = Paths.get (srcPath);

        Files.walkFileTree (path, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile (Path file, BasicFileAttributes attrs) throws IOException
            {
                Files.delete (file);
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult postVisitDirectory (Path dir, IOException exc) throws IOException
            {
                Files.delete (dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Reads this activity's non-localized label from the manifest. Any error, including a label
     * that is only localized, is logged and gives an empty string.
     */
    private String getAppName()
    {
        String appName = "";
        try
        {
            ComponentName componentName = new ComponentName (this, AndroidActivity.class);
            ActivityInfo activityInfo = getPackageManager().getActivityInfo (componentName, 0);
            appName = activityInfo.nonLocalizedLabel.toString();
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, "Couldn't get app name", e);
        }
        return appName;
    }

    public String getDocumentPath()
    {
        // The app-name folder inside the app-specific external files directory, used as the
        // destination for imports and copy checks.
        return getExternalFilesDir (null).getAbsolutePath() + File.separator + getAppName();
    }

    public String getLegacyDocumentPath()
    {
        // The same app-name folder, but directly under the shared external storage root.
        return Environment.getExternalStorageDirectory() + File.separator + thisActivity.getAppName();
    }

    /**
     * Stages a file received by intent in app-private storage for a later importFile. The path is
     * resolved with FileUtils. A FAKEROOT/ prefix gives the name directly; otherwise the real
     * file's name is used, and files already inside the document path are skipped. The name must
     * resolve inside getFilesDir, and only a completed copy is recorded in mFileToImport.
     */
    private void copyImportFile (Uri uri)
    {
        Log.d (LOG_TAG, String.format ("IMPORT: %s", uri));
        FileUtils fileUtils = new FileUtils (this);
        String filename = null;
        String filepath = null;

        try
        {
            filepath = fileUtils.getPath (uri);
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, String.format ("Error getting file path from URI '%s'", uri), e);
        }

        if (filepath == null)
        {
            Log.w (LOG_TAG, String.format ("Couldn't get filename from URI:'%s'", uri));
            return;
        }

        boolean isFileInMediaBay = false;
        // A path with this marker carries only a name after it and no real file to inspect, so
        // FAKEROOT/song.wav gives song.wav and skips the folder check.
        final String fakeRoot = "FAKEROOT/";
        if (filepath.startsWith (fakeRoot))
        {
            filename = filepath.substring (fakeRoot.length());
        }
        else
        {
            File mediaBayDir = new File (getDocumentPath());
            File originalFile = new File (filepath);
            filename = originalFile.getName();
            // A file that already lives under the document path does not need importing; a path
            // that does not exist is never treated as inside it.
            isFileInMediaBay = originalFile.exists() && FileUtils.fileIsInDir (originalFile, mediaBayDir);
        }

        if (isFileInMediaBay)
        {
            Log.d (LOG_TAG, String.format ("File '%s' is already in the Media Bay", filepath));
            return;
        }

        if (filename != null)
        {
            File fileToImport = new File (getFilesDir(), filename);
            // A name with .. or a separator that resolves outside the private files folder is
            // refused before anything is written.
            if (!isInsideDir (fileToImport, getFilesDir()))
            {
                Log.w (LOG_TAG, String.format ("Invalid file name '%s' from URI '%s'", filename, uri));
                return;
            }
            try (InputStream is = getContentResolver().openInputStream (uri);
                 FileOutputStream os = new FileOutputStream (fileToImport))
            {
                byte[] buffer = new byte[1024];
                int read;
                while((read = is.read(buffer)) != -1)
                    os.write (buffer, 0, read);

                is.close();
                os.close();

                // Set only after the whole stream was written, so importFile never moves a staged
                // file that is known to be incomplete.
                mFileToImport = fileToImport;
            }
            catch (Exception e)
            {
                Log.e (LOG_TAG, "File import failed", e);
            }
        }
    }
    
    /**
     * Moves the staged file to the path getImportPath gives for its name, then clears the stage
     * whether or not the move succeeded.
     */
    private void importFile()
    {
        if (mFileToImport != null)
        {
            String destFileName = mFileToImport.getName();
            File destFile = new File (getImportPath (destFileName));
            importFile (mFileToImport, destFile);
            mFileToImport = null;
        }
    }

    /**
     * Copies src to dest and deletes src only after a full copy; on failure src stays and the
     * error is logged.
     */
    private void importFile (File src, File dest)
    {
        try (FileInputStream is = new FileInputStream (src);
             FileOutputStream os = new FileOutputStream (dest))
        {
            byte[] buffer = new byte[1024];
            int read;
            while((read = is.read(buffer)) != -1)
                os.write (buffer, 0, read);

            is.close();
            os.close();

            src.delete();
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, "File import failed", e);
        }
    }
    
    /**
     * Handles files sent while the activity already exists in the same way onCreate does; the
     * staged file is moved on the next onResume once the app is loaded.
     */
    @Override
    protected void onNewIntent (Intent intent)
    {
        super.onNewIntent(intent);
        
        Uri intentData = intent.getData();
        if (intentData != null)
        {
            copyImportFile (intentData);
        }
        else
        {
            String action = intent.getAction();
            String type = intent.getType();
    
            if (Intent.ACTION_SEND.equals (action) && type != null)
            {
                Uri fileUri = intent.getParcelableExtra (Intent.EXTRA_STREAM);
                if (fileUri != null)
                    copyImportFile (fileUri);
            }
        }
    }

    public static void openWebsite (String url)
    {
        thisActivity.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse (url)));
    }

    /**
     * Prefers the store app through the market scheme and falls back to the web page when no
     * activity handles it.
     */
    public static void openStorePageCubasis3()
    {
        try
        {
            thisActivity.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=com.selmetra.cubasis3")));
        }
        catch (ActivityNotFoundException anfe)
        {
            thisActivity.startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("https://play.google.com/store/apps/details?id=com.selmetra.cubasis3")));
        }
    }

    /**
     * Tries the internal storage settings screen first, then the memory card settings screen.
     * Returns false when neither resolves to an activity, and true once one is started.
     */
    public static boolean openStorageSettings()
    {
        if (thisActivity == null)
            return false;

        String action = Settings.ACTION_INTERNAL_STORAGE_SETTINGS;
        Intent intent = new Intent (action);
        if (intent.resolveActivity (thisActivity.getPackageManager()) == null)
        {
            action = Settings.ACTION_MEMORY_CARD_SETTINGS;
            intent = new Intent (action);
            if (intent.resolveActivity (thisActivity.getPackageManager()) == null)
            {
                Log.w (LOG_TAG, "Can't open Android storage settings");
                return false;
            }
        }

        thisActivity.startActivity (intent);
        return true;
    }

    /**
     * Looks up a MIME type from the extension in a URL; an extension that is missing or not known
     * gives null.
     */
    private static String getMimeType (String url)
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl (url);
        if (extension != null)
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension (extension);
        }
        return type;
    }

    /**
     * The same lookup for a bare extension, but an unknown one gives an empty string instead of
     * null.
     */
    private static String getMimeTypeOfExtension (String extension)
    {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension (extension);
        if (type == null)
            type = "";
        return type;
    }

    /**
     * Shares a file through a chooser with a FileProvider URI whose authority is the package name
     * plus .provider. The text extra is the name without its last extension: mix.final.wav gives
     * mix.final. A name with no dot stays whole, because lastIndexOf returns -1 and substring
     * throws. A missing file or activity gives false, and other failures are logged and shown as a
     * toast.
     */
    public static boolean openSharePopup (String filePath, String mime)
    {
        File file = new File (filePath);
        if (!file.exists() || thisActivity == null)
            return false;

        boolean opened = false;
        String filenameWithExtension = file.getName();
        String filename = filenameWithExtension;
        try
        {
            filename = filenameWithExtension.substring (0, filenameWithExtension.lastIndexOf("."));
        }
        catch (IndexOutOfBoundsException ioob) {}
        
        try
        {
            Uri fileUri = FileProvider.getUriForFile (thisActivity, thisActivity.getApplicationContext().getPackageName() + ".provider", file);

            Intent intent = new Intent (Intent.ACTION_SEND);
            intent.setType (mime);
            intent.putExtra (Intent.EXTRA_SUBJECT, "Subject Here");
            intent.putExtra (Intent.EXTRA_TEXT, filename);
            intent.putExtra (Intent.EXTRA_STREAM, fileUri);
            intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
    
            // grant read access to all resolved packages
            List<ResolveInfo> resInfoList = thisActivity.getPackageManager().queryIntentActivities (intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList)
            {
                String packageName = resolveInfo.activityInfo.packageName;
                thisActivity.grantUriPermission (packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
    
            // The chooser lets the user pick a target each time; opened is true once it has been
            // started, not once the file is shared.
            thisActivity.startActivity (Intent.createChooser (intent, "Share via"));
            opened = true;
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, String.format ("Open share popup(%s, %s) failed", filePath, mime), e);

            thisActivity.runOnUiThread (new Runnable() {
                @Override
                public void run() {
                    Toast.makeText (thisActivity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        return opened;
    }

    /**
     * Any device being added or removed starts a full rescan, which closes and reopens every MIDI
     * device.
     */
    private class MidiDeviceCallback extends MidiManager.DeviceCallback
    {
        @Override
        public void onDeviceAdded (MidiDeviceInfo device)
        {
            scanMidiDevices();
        }

        @Override
        public void onDeviceRemoved (MidiDeviceInfo device)
        {
            scanMidiDevices();
        }
    }

    /**
     * Field initializers run during construction, before onCreate, so both callbacks exist when
     * onCreate registers them.
     */
    private final AudioDeviceCallback audioDeviceCallback = createAudioDeviceCallback();
    private final MidiDeviceCallback midiDeviceCallback = new MidiDeviceCallback();

    /**
     * Added and removed events are handled the same way: each calls scanAudioDevices.
     */
    private AudioDeviceCallback createAudioDeviceCallback()
    {
        return new AudioDeviceCallback()
        {
            private void audioDevicesChanged()
            {
                scanAudioDevices();
            }

            @Override
            public void onAudioDevicesAdded (AudioDeviceInfo[] addedDevices)
            {
                audioDevicesChanged();
            }

            @Override
            public void onAudioDevicesRemoved (AudioDeviceInfo[] removedDevices)
            {
                audioDevicesChanged();
            }
        };
    }

    /**
     * Builds parallel lists of IDs, type codes and names for inputs and outputs from all current
     * devices and passes them to native code, along with a flag for line, USB or wired-headset
     * devices. Device types that no switch lists are left out. Names get a running number per
     * type, so two USB headsets become USB Headset 1 and USB Headset 2.
     */
    private static void scanAudioDevices()
    {
        ArrayList<Integer> hwInputDeviceIDs = new ArrayList<Integer>();
        ArrayList<Integer> hwInputDeviceTypes = new ArrayList<Integer>();
        ArrayList<String>  hwInputDeviceNames = new ArrayList<String>();

        ArrayList<Integer> hwOutputDeviceIDs = new ArrayList<Integer>();
        ArrayList<Integer> hwOutputDeviceTypes = new ArrayList<Integer>();
        ArrayList<String>  hwOutputDeviceNames = new ArrayList<String>();
        
        Context context = thisActivity.getApplicationContext();
        AudioManager mgr = (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);
        AudioDeviceInfo[] audioDevices = mgr.getDevices (AudioManager.GET_DEVICES_INPUTS | AudioManager.GET_DEVICES_OUTPUTS);
        boolean externalOutputFound = false;
        Map<Integer, Integer> inDeviceCounter = new HashMap<Integer, Integer>();
        Map<Integer, Integer> outDeviceCounter = new HashMap<Integer, Integer>();

        for (AudioDeviceInfo info : audioDevices)
        {
            String deviceAsString = null;
            int type = info.getType();

            // Checked for every device, inputs included, so an external input alone also sets the
            // flag that goes with the outputs.
            if (!externalOutputFound)
            {
                switch (type)
                {
                    case AudioDeviceInfo.TYPE_LINE_ANALOG:
                    case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    {
                        externalOutputFound = true;
                        break;
                    }
                }
            }
            
            if (info.isSource())
            {
                // device type code passed to native code
                int nativeDeviceType = 0;

                // Input codes as assigned below: 0 for the built-in mic, 1 for wired and Bluetooth
                // headsets or headphones, 2 for a USB headset, 3 and 4 for analog and digital
                // line, and 5 for a BLE speaker or USB device.
                switch (type)
                {
                    case AudioDeviceInfo.TYPE_LINE_ANALOG:
                    {
                        nativeDeviceType = 3;
                        deviceAsString = "Analog-In";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                    {
                        nativeDeviceType = 4;
                        deviceAsString = "Digital-In";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                    {
                        nativeDeviceType = 2;
                        deviceAsString = "USB Headset";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                    {
                        nativeDeviceType = 0;
                        deviceAsString = "Built-in Microphone";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    {
                        nativeDeviceType = 1;
                        deviceAsString = "Headset";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    {
                        nativeDeviceType = 1;
                        deviceAsString = "Headphones";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    {
                        nativeDeviceType = 1;
                        deviceAsString = "Bluetooth Device";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_BLE_HEADSET:
                    {
                        nativeDeviceType = 1;
                        deviceAsString = "Bluetooth Headset";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                    {
                        nativeDeviceType = 5;
                        deviceAsString = "Bluetooth Speaker";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    {
                        nativeDeviceType = 5;
                        // USB devices use their reported product name. The counter is keyed by
                        // device type, not by name, so two different USB devices get the numbers 1
                        // and 2 after their own names.
                        deviceAsString = info.getProductName().toString();
                        break;
                    }
                }

                if (deviceAsString != null)
                {
                    // getOrDefault starts each type at 0, so the first device of a type is
                    // numbered 1.
                    int count = 1 + inDeviceCounter.getOrDefault (type, 0);
                    inDeviceCounter.put (type, count);
                    deviceAsString = String.format ("%s %d", deviceAsString, count);
                    hwInputDeviceIDs.add   (info.getId());
                    hwInputDeviceTypes.add (nativeDeviceType);
                    hwInputDeviceNames.add (deviceAsString);
                }
            }

            else
            {
                // The earpiece and built-in speaker exist only as outputs and the built-in mic
                // only as an input; the other mappings match the input side, with -Out names for
                // line devices.
                int nativeDeviceType = 0;

                switch (type)
                {
                    case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    {
                        nativeDeviceType = 0;
                        deviceAsString = "Built-in Earpiece";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    {
                        nativeDeviceType = 0;
                        deviceAsString = "Built-in Speaker";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    {
                        nativeDeviceType = 1;
                        deviceAsString = "Headset";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    {
                        nativeDeviceType = 1;
                        deviceAsString = "Headphones";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_LINE_ANALOG:
                    {
                        nativeDeviceType = 3;
                        deviceAsString = "Analog-Out";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                    {
                        nativeDeviceType = 4;
                        deviceAsString = "Digital-Out";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                    {
                        nativeDeviceType = 2;
                        deviceAsString = "USB Headset";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    {
                        nativeDeviceType = 1;
                        deviceAsString = "Bluetooth Device";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_BLE_HEADSET:
                    {
                        nativeDeviceType = 1;
                        deviceAsString = "Bluetooth Headset";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                    {
                        nativeDeviceType = 5;
                        deviceAsString = "Bluetooth Speaker";
                        break;
                    }
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                    {
                        nativeDeviceType = 5;
                        deviceAsString = info.getProductName().toString();
                        break;
                    }
                }

                if (deviceAsString != null)
                {
                    int count = 1 + outDeviceCounter.getOrDefault (type, 0);
                    outDeviceCounter.put (type, count);
                    deviceAsString = String.format ("%s %d", deviceAsString, count);
                    hwOutputDeviceIDs.add   (info.getId());
                    hwOutputDeviceTypes.add (nativeDeviceType);
                    hwOutputDeviceNames.add (deviceAsString);
                }
            }
        }

        {
            // Unboxes the lists into primitive arrays for the native call. The three arrays stay
            // index-aligned because each device added one entry to every list.
            int[] OpenSLOutputDeviceIDs = new int [hwOutputDeviceIDs.size()];
            int i = 0;
            for (Integer j : hwOutputDeviceIDs)
                OpenSLOutputDeviceIDs [i++] = j.intValue();
            // Reset so the type array fills from index 0 again.
            i = 0;

            int[] OpenSLOutputDeviceTypes = new int [hwOutputDeviceTypes.size()];
            for (Integer j : hwOutputDeviceTypes)
                OpenSLOutputDeviceTypes [i++] = j.intValue();

            String[] OpenSLOutputDeviceNames = new String [hwOutputDeviceNames.size()];
            hwOutputDeviceNames.toArray (OpenSLOutputDeviceNames);

            // Outputs are reported before inputs on every scan.
            updateOutputHardwareConnected (OpenSLOutputDeviceIDs, OpenSLOutputDeviceTypes, OpenSLOutputDeviceNames, externalOutputFound);
        }
        {
            int[] OpenSLInputDeviceIDs = new int [hwInputDeviceIDs.size()];
            int i = 0;
            for (Integer j : hwInputDeviceIDs)
                OpenSLInputDeviceIDs [i++] = j.intValue();
            i = 0;

            int[] OpenSLInputDeviceTypes = new int [hwInputDeviceTypes.size()];
            for (Integer j : hwInputDeviceTypes)
                OpenSLInputDeviceTypes [i++] = j.intValue();

            String[] OpenSLInputDeviceNames = new String [hwInputDeviceNames.size()];
            hwInputDeviceNames.toArray (OpenSLInputDeviceNames);

            updateInputHardwareConnected (OpenSLInputDeviceIDs, OpenSLInputDeviceTypes, OpenSLInputDeviceNames);
        }
    }

    /**
     * Receives messages from an opened device output port and forwards a copy of only bytes offset
     * to offset + count, so the native side never sees bytes outside the message.
     */
    class MidiInput extends MidiReceiver
    {
        @Override
        public void onSend (byte[] data, int offset, int count, long timestamp) throws IOException
        {
            // The engine takes the message's own bytes and the time elapsed since its timestamp (none: 0).
            int timeElapsed = timestamp > 0 ? (int) ((System.nanoTime() - timestamp) / 1000) : 0; // ns to us
            receiveMidi (Arrays.copyOfRange (data, offset, offset + count), count, timeElapsed);
        }
    }

    /**
     * Returns the exclusive core IDs, or an empty array when the call throws a RuntimeException on
     * devices that do not support it.
     */
    private int[] getExclusiveCores()
    {
        int[] cores = new int[0];
        try
        {
            cores = android.os.Process.getExclusiveCores();
            Log.w ("Activity", "getExclusiveCores() is supported and obtained: n=" + (cores.length));
        }
        catch (RuntimeException e)
        {
            Log.w ("Activity", "getExclusiveCores() is not supported on this device.");
        }
        return cores;
    }

    /**
     * Only sets the flag; no device is opened until the next scanMidiDevices, which here is
     * started by a device callback.
     */
    private void setMidiEnabled()
    {
        midiEnabled = true;
    }

    /**
     * Closes every device and port opened so far, then, if MIDI is enabled, opens each device that
     * has a name and at least one port. Opening is asynchronous, so ports appear in midiInputPorts
     * only after the listener runs. A device's input ports become targets for sendMidi, and its
     * output ports feed a new MidiInput connected to native code.
     */
    private void scanMidiDevices()
    {
        for (Closeable opened : midiOpened)
        {
            try
            {
                opened.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // The lists are cleared even when MIDI is disabled, so the scan always closes what was
        // open.
        midiOpened.clear();
        midiInputPorts.clear();

        if (!midiEnabled)
            return;

        MidiDeviceInfo[] info = midiManager.getDevices();

        for (MidiDeviceInfo d : info)
        {
            String name = d.getProperties().getString (MidiDeviceInfo.PROPERTY_NAME);
            // Devices without a name property are skipped without being opened.
            if (name == null)
                continue;

            final int numInPorts = d.getInputPortCount();
            final int numOutPorts = d.getOutputPortCount();
            
            // Both port counts are captured as finals for use in the open listener below.
            if (numInPorts <= 0 && numOutPorts <= 0)
                continue;
            
            midiManager.openDevice (d, new MidiManager.OnDeviceOpenedListener()
            {
                public void onDeviceOpened (MidiDevice device)
                {
                    // A null device means opening failed; nothing is recorded for it.
                    if (device == null)
                    {
                        Log.e (LOG_TAG, "Scan midi devices: couldn't open device");
                        return;
                    }

                    midiOpened.add (device);
                    MidiDeviceInfo info = device.getInfo();
                    Bundle props = info.getProperties();
                    String name  = props.getString (MidiDeviceInfo.PROPERTY_NAME        );
                    String manuf = props.getString (MidiDeviceInfo.PROPERTY_MANUFACTURER);
                    String prod  = props.getString (MidiDeviceInfo.PROPERTY_PRODUCT     );

                    Log.w (LOG_TAG, String.format ("MidiDevice opened, type=%d, name=%s, manufacturer=%s, product=%s",
                        info.getType(), name, manuf, prod));

                    for (int port = 0; port < numInPorts; port++)
                    {
                        MidiInputPort sender = device.openInputPort (port);
                        if (sender==null)
                            continue;
                        
                        // The contains check keeps the same port object from being added twice.
                        if (!midiInputPorts.contains (sender))
                        {
                            midiOpened.add (sender);
                            midiInputPorts.add (sender);
                            Log.w (LOG_TAG, String.format ("MidiInputPort opened, number=%d", sender.getPortNumber()));
                        }
                    }

                    for (int port = 0; port < numOutPorts; port++)
                    {
                        MidiOutputPort receiver = device.openOutputPort (port);
                        if (receiver==null)
                            continue;
                        
                        midiOpened.add (receiver);
                        receiver.connect (new MidiInput());
                        Log.w (LOG_TAG, String.format ("MidiOutputPort opened, number=%d", receiver.getPortNumber()));
                    }
                }
            }, null);
        }
    }

    /**
     * Sends the bytes to every open device input port. A positive timestamp is taken as a delay in
     * microseconds and scheduled, so 500 sends at now plus 500000 ns. Zero or a negative value
     * sends at once. A failing port is logged and the remaining ports still get the message.
     */
    void sendMidi (byte[] data, int count, long timestamp)
    {
        for (MidiInputPort inputPort : midiInputPorts)
        {
            try
            {
                if (timestamp > 0)
                {
                    long now_ns = System.nanoTime();
                    inputPort.send (data, 0, count, now_ns + timestamp * 1000); // us to ns
                }
                else
                {
                    inputPort.send (data, 0, count);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set in onCreate; scanMidiDevices and onDestroy rely on it being present.
     */
    private MidiManager midiManager;
    private boolean midiEnabled = false;
    /**
     * The ports sendMidi writes to, filled by the open listener in scanMidiDevices.
     */
    private List<MidiInputPort> midiInputPorts = new ArrayList<MidiInputPort>();
    /**
     * Everything to close on the next rescan: devices and both kinds of port.
     */
    private List<Closeable> midiOpened = new ArrayList<Closeable>();
    
    /**
     * Connected in initShop; the shop methods use it only while shopInitialized is true.
     */
    private BillingClient billingClient;
    /**
     * Product details from the last successful query; purchaseProduct searches it by ID.
     */
    private List<ProductDetails> products;
    private boolean shopInitialized = false;
    
    /**
     * Product IDs already handed to acknowledgement. Nothing removes entries, so each product is
     * reported and acknowledged at most once per activity instance.
     */
    private ArrayList<String> acknowledgingSkus = new ArrayList<>();
    
    /**
     * Product ID of the purchase flow in progress, used when the store reports it already owned;
     * reset after every purchase update.
     */
    private String purchasingSku = "";
    
    /**
     * Connects the billing client when no connection has succeeded yet. With
     * updatePendingPurchases set, pending purchases are queried as soon as setup succeeds. A
     * failed setup or a disconnect leaves the flag false, so the next shop call tries to connect
     * again.
     */
    private void initShop (final boolean updatePendingPurchases)
    {
        if (shopInitialized)
            return;

        billingClient = BillingClient.newBuilder (this)
            .setListener (this)
            .enablePendingPurchases()
            .build();
        
        billingClient.startConnection (new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished (BillingResult billingResult)
            {
                if (billingResult.getResponseCode() == BillingResponseCode.OK)
                {
                    shopInitialized = true;
                    if (updatePendingPurchases)
                        updatePendingPurchases();
                }
            }
            
            @Override
            public void onBillingServiceDisconnected()
            {
                shopInitialized = false;
                Log.e (LOG_TAG, "Shop: onBillingServiceDisconnected");
            }
        });
    }

    void queryShopProducts (final String[] queryKeys)
    {
        // When not connected, this only starts a connection and drops the query, so the caller
        // must ask again later.
        if (!shopInitialized)
        {
            initShop (false);
            return;
        }
        
        List<String> queryKeyList = Arrays.asList (queryKeys);

        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String s : queryKeyList)
        {
            productList.add (QueryProductDetailsParams.Product.newBuilder()
                .setProductId (s)
                .setProductType (BillingClient.ProductType.INAPP)
                .build());
        }
        
        QueryProductDetailsParams queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList (productList)
                .build();

        billingClient.queryProductDetailsAsync (queryProductDetailsParams, new ProductDetailsResponseListener()
        {
            public void onProductDetailsResponse (BillingResult billingResult, List<ProductDetails> productDetailsList)
            {
                // An error or a null list sends nothing to native code and keeps the earlier
                // products.
                if (billingResult.getResponseCode() != BillingResponseCode.OK || productDetailsList == null)
                {
                    return;
                }

                // Results replace the stored products, and native code gets product IDs and
                // formatted prices as two index-aligned lists.
                products = productDetailsList;

                List<String> receivedKeys   = new ArrayList<String>();
                List<String> receivedPrices = new ArrayList<String>();
                for (ProductDetails productDetails : productDetailsList)
                {
                    receivedKeys.add   (productDetails.getProductId());
                    // Uses the one-time offer, matching the INAPP type set in the query.
                    receivedPrices.add (productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                }
                shopReceivedPrices (receivedKeys, receivedPrices);
            }
        });
    }
    
    /**
     * Reports every product ID in every owned purchase to native code, flagged as coming from a
     * restore.
     */
    void restoreShopPurchases()
    {
        if (!shopInitialized)
        {
            initShop (false);
            return;
        }
        
        billingClient.queryPurchasesAsync (BillingClient.ProductType.INAPP, new PurchasesResponseListener()
        {
            public void onQueryPurchasesResponse (BillingResult billingResult, List<Purchase> records)
            {
                List<String> purchasedSkus = new ArrayList<String>();
                for (Purchase record: records)
                {
                    for (String sku : record.getProducts())
                        purchasedSkus.add (sku);
                }
                shopPurchasedProducts (purchasedSkus, true);
            }
        });
    }
    
    /**
     * Starts the purchase flow for the first product with a matching ID from the last query; an
     * unknown ID does nothing. The result arrives in onPurchasesUpdated.
     */
    void purchaseProduct (String skuId)
    {
        if (!shopInitialized)
        {
            initShop (false);
            return;
        }
        
        for (final ProductDetails productDetails : products)
        {
            if (!productDetails.getProductId().equals (skuId))
                continue;

            purchasingSku = skuId;

            ImmutableList<ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of (ProductDetailsParams.newBuilder()
                    .setProductDetails (productDetails).build());
            
            BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList (productDetailsParamsList).build();

            billingClient.launchBillingFlow (this, billingFlowParams);

            break;
        }
    }
    
    /**
     * When not connected, connects with the follow-up flag set so that this query runs after
     * setup. Otherwise every purchase in the PURCHASED state goes to acknowledgePurchase, and
     * pending ones are left to wait.
     */
    void updatePendingPurchases()
    {
        if (!shopInitialized)
        {
            initShop (true);
            return;
        }
        
        billingClient.queryPurchasesAsync (QueryPurchasesParams.newBuilder()
            .setProductType (BillingClient.ProductType.INAPP).build(),
            new PurchasesResponseListener()
            {
                @Override
                public void onQueryPurchasesResponse (BillingResult billingResult, List<Purchase> records)
                {
                    if (billingResult.getResponseCode() != BillingResponseCode.OK || (records == null))
                    {
                        return;
                    }
    
                    for (final Purchase record : records)
                    {
                        if (record.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            acknowledgePurchase (record);
                        }
                    }
                }
            });
    }
    
    /**
     * Skips a purchase when any of its products is already being acknowledged. For an
     * unacknowledged purchase, it records the products, reports them to native code once loaded,
     * then sends the acknowledgement, whose result comes to onAcknowledgePurchaseResponse.
     * Purchases that are already acknowledged are not reported here.
     */
    void acknowledgePurchase (Purchase record)
    {
        // check if we are already acknowledging
        for (String ackSku : acknowledgingSkus)
        {
            for (String recSku : record.getProducts())
            {
                if (ackSku.equals (recSku))
                    return;
            }
        }

        if (!record.isAcknowledged())
        {
            // Recorded before reporting so that a repeated callback for the same purchase returns
            // early in the loop above.
            acknowledgingSkus.addAll (record.getProducts());
            
            if (appIsLoaded)
                shopPurchasedProducts (record.getProducts(), false);
            
            if (!record.isAcknowledged())
            {
                AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken (record.getPurchaseToken()).build();
    
                billingClient.acknowledgePurchase (ackParams, this);
            }
        }
    }

    /**
     * With OK, each purchase is acknowledged, reported as pending or reported as an error,
     * depending on its state. ITEM_ALREADY_OWNED during a flow reports the product being bought as
     * purchased. Any other result except user cancellation is an error. Native code hears nothing
     * before the app is loaded.
     */
    public void onPurchasesUpdated (BillingResult billingResult, List<Purchase> purchases)
    {
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null)
        {
            for (final Purchase purchase : purchases)
            {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    acknowledgePurchase (purchase);
                    
                }
                else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                {
                    if (appIsLoaded)
                        shopPurchasePending (purchase.getProducts());
                }
                else
                {
                    if (appIsLoaded)
                        shopPurchaseErrorOccurred();
                }
            }
        }
        else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED && !purchasingSku.isEmpty())
        {
            if (appIsLoaded)
            {
                List<String> productIds = Arrays.asList (purchasingSku);
                shopPurchasedProducts (productIds, false);
            }
        }
        else if (billingResult.getResponseCode() != BillingResponseCode.USER_CANCELED)
        {
            if (appIsLoaded)
                shopPurchaseErrorOccurred();
        }
        
        // Cleared after every update, so ITEM_ALREADY_OWNED is only mapped to a product while a
        // flow started by purchaseProduct is in progress.
        purchasingSku = "";
    }
    
    /**
     * OK and ITEM_ALREADY_OWNED count as success. Other codes are logged, and native code hears of
     * them only when the app is loaded and the code is not ERROR, DEVELOPER_ERROR or
     * USER_CANCELED.
     */
    public void onAcknowledgePurchaseResponse (BillingResult billingResult)
    {
        if (billingResult.getResponseCode() != BillingResponseCode.OK && billingResult.getResponseCode() != BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            String dbgmsg = billingResult.getDebugMessage();
            Log.d (LOG_TAG, "Shop acknowledgment error " + billingResult.getResponseCode() + ": " + dbgmsg);
            if (appIsLoaded &&
                billingResult.getResponseCode() != BillingResponseCode.ERROR &&
                billingResult.getResponseCode() != BillingResponseCode.DEVELOPER_ERROR &&
                billingResult.getResponseCode() != BillingResponseCode.USER_CANCELED)
            {
                shopAcknowledgeErrorOccurred (dbgmsg);
            }
        }
        else
        {
            Log.d (LOG_TAG, "Shop purchase acknowledged.");
        }
    }

    private native void shopReceivedPrices (List<String> keys, List<String> prices);
    private native void shopPurchasedProducts (List<String> skus, boolean fromRestore);
    private native void shopPurchasePending (List<String> skus);
    private native void shopPurchaseErrorOccurred();
    private native void shopAcknowledgeErrorOccurred (String details);

    /**
     * Registers a default-network callback that reports true only when the network both offers
     * internet and has been validated, so a connected network that has not been validated reports
     * false.
     */
    void monitorInternetConnectivity()
    {
        if (thisActivity == null)
            return;

        ConnectivityManager cmgr = (ConnectivityManager) thisActivity.getApplicationContext().getSystemService (Context.CONNECTIVITY_SERVICE);
        cmgr.registerDefaultNetworkCallback (new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onCapabilitiesChanged (Network network, NetworkCapabilities networkCapabilities)
            {
                boolean inet = networkCapabilities.hasCapability (NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && networkCapabilities.hasCapability (NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                internetConnectivityChanged (inet);
            }
        });
    }

    private native void internetConnectivityChanged (boolean haveConnection);

    /**
     * Opens the system folder picker near the legacy app folder; the choice returns to
     * onActivityResult under REQUEST_CODE_OPEN_LEGACY_DIR. Returns true whenever an activity
     * exists.
     */
    public static boolean openLegacyImportPopup()
    {
        if (thisActivity == null)
            return false;

        final String action = Intent.ACTION_OPEN_DOCUMENT_TREE;
        Intent intent = new Intent (action);

        // Optionally, specify a URI for the directory that should be opened in
        // the system file picker when it loads.
        Uri uri = Uri.fromFile (new File (Environment.getExternalStorageDirectory() + File.separator + thisActivity.getAppName()));

        Log.d (LOG_TAG, String.format ("openLegacyImportPopup(%s)", uri));
        intent.putExtra (DocumentsContract.EXTRA_INITIAL_URI, uri);
        thisActivity.startActivityForResult (intent, REQUEST_CODE_OPEN_LEGACY_DIR);
        return true;
    }

    /**
     * Opens the document picker for any type with multi-select; results return under
     * REQUEST_CODE_OPEN_FILES and are copied on the executor.
     */
    private static void openImportPopup()
    {
        if (thisActivity == null)
            return;

        Intent intent = new Intent (Intent.ACTION_OPEN_DOCUMENT);
        intent.setType ("*/*");
        intent.addCategory (Intent.CATEGORY_OPENABLE);
        intent.putExtra (Intent.EXTRA_ALLOW_MULTIPLE, true);
        thisActivity.startActivityForResult (intent, REQUEST_CODE_OPEN_FILES);
    }

    /**
     * Offers apps that can view the document path. The plain path string is parsed as the URI with
     * read and write grant flags. Returns false when no activity resolves.
     */
    private static boolean openExportOpenDirPopup()
    {
        if (thisActivity == null)
            return false;

        Uri uri = Uri.parse (thisActivity.getDocumentPath());
        Intent intent = new Intent (Intent.ACTION_VIEW);
        intent.setDataAndType (uri, "*/*");
        intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Log.d (LOG_TAG, String.format ("openExportOpenDirPopup(%s)", uri.toString()));
        
        if (  intent.resolveActivityInfo (thisActivity.getPackageManager(), 0) != null)
        {
            thisActivity.startActivity (Intent.createChooser (intent, "Open Folder"));
            return true;
        }
        return false;
    }

    /**
     * Reads the display name from the provider, then copies the content into the app-name folder
     * of the external files directory, or into newDirName there when one is given. Each path goes
     * through getSafePath first. The target must resolve inside the external files directory.
     * Returns the written path, or null when the query, the check or the copy fails.
     */
    private String copyFileToInternalStorage (Uri uri, String newDirName)
    {
        ContentResolver resolver = getContentResolver();
        Cursor returnCursor = resolver.query (uri, new String[] {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        }, null, null, null);

        if (returnCursor == null)
        {
            Log.e (LOG_TAG, String.format ("Can't query URI: [%s]", uri));
            return null;
        }
        
        int nameIndex = returnCursor.getColumnIndex (OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex (OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String name = returnCursor.getString (nameIndex);
        String size = Long.toString (returnCursor.getLong (sizeIndex));
        returnCursor.close();
        
        File folder = getExternalFilesDir (null);

        File file;
        if (!newDirName.equals (""))
        {
            File dir = new File (getSafePath (folder + File.separator + newDirName));
            // Only a single folder level is created, so newDirName is expected to be one name
            // directly under the external files directory.
            if (!dir.exists())
                dir.mkdir();
            file = new File (getSafePath (folder + File.separator + newDirName + File.separator + name));
        }
        else
            file = new File (getSafePath (folder + File.separator + getAppName() + File.separator + name));

        Log.d (LOG_TAG, "copyFileToInternalStorage: " + file.getAbsolutePath());

        // The check is against the external files root, not the app-name subfolder, so a name that
        // resolves anywhere under that root is accepted.
        if (!isInsideDir (file, folder))
        {
            Log.e (LOG_TAG, String.format ("Invalid file name '%s' for uri '%s'", name, uri));
            return null;
        }

        try (InputStream is = resolver.openInputStream (uri);
             FileOutputStream os = new FileOutputStream (file))
        {
            byte[] buffer = new byte[1024];
            int read;
            while((read = is.read(buffer)) != -1)
                os.write (buffer, 0, read);
        }
        catch (Exception e)
        {
            Log.e (LOG_TAG, String.format ("Can't copy file with uri '%s'", uri), e);
            return null;
        }

        return file.getPath();
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. A trailing
     * separator is added to the base, so /data/app2 is not taken as inside /data/app. dir itself
     * also fails, because its canonical path lacks that separator. An IOException gives false.
     */
    private static boolean isInsideDir (File file, File dir)
    {
        try
        {
            String base = dir.getCanonicalPath();
            if (!base.endsWith (File.separator))
                base += File.separator;
            return file.getCanonicalPath().startsWith (base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Static and shared by all instances; set by appLoaded, cleared in onDestroy, and checked
     * before the native calls in onResume, onPause and the shop callbacks.
     */
    private static boolean appIsLoaded;

    private static native void audioWakeup();
    private static native void audioSleep();

    /**
     * Native path rewriting applied before writing imported files under a name that comes from
     * outside.
     */
    private static native String getSafePath (String path);
    private static native void setAssetManager (AssetManager am);
    private static native void setExclusiveCores (int[] cores);

    private static native void setNotepadText (String text);
    private static native void saveProject();

    private static native void updateImportProgress (float progress);
    private static native void notifyImportBegin();
    private static native void notifyLegacyDirSelected (boolean containsRootDocuments);
    private static native void finishLegacyImport (int status);
    private static native void notifyImportEnd (int numImportedFiles, boolean error);
    /**
     * Native code chooses the destination path for an imported file from its name; importFile,
     * importDocuments and the .cbp branch use it.
     */
    private static native String getImportPath (String filename);

    private static native void quitApp();

    private static native void lowMemoryWarning();

    private static native void setLaunchAction (String key);

    /**
     * Instance native method, so MidiInput, as an inner class, calls it through the enclosing
     * activity.
     */
    private native void receiveMidi (byte[] data, int count, int timeElapsed);

    private static native void updateOutputHardwareConnected (int[] IDs, int[] types, String[] names, boolean externalOutputFound);
    private static native void updateInputHardwareConnected (int[] IDs, int[] types, String[] names);
}
