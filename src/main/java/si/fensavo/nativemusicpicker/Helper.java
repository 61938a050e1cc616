package si.fensavo.nativemusicpicker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper {

    public static final String TAG = "NativeMusicPicker";

    public static final String[][] MIME_TYPES = {
            {"audio/mpeg", ".mp3"},
            {"audio/mp3", ".mp3"},
            {"audio/mpeg3", ".mp3"},
            {"audio/x-mpeg3", ".mp3"},
            {"audio/x-mpeg-3", ".mp3"},
            {"audio/x-wav", ".wav"},
            {"audio/wav", ".wav"},
            {"audio/ogg", ".oga"},
            {"audio/x-aiff", ".aif"},
            {"audio/aiff", ".aif"},
            {"audio/mod", ".mod"},
            {"audio/x-mod", ".mod"},
            {"audio/it", ".it"},
            {"audio/s3m", ".s3m"},
            {"audio/xm", ".xm"},
    };

    /**
     * Take the uri, get the real content type, and return a suffix to match.
     */
    public static String getMIMEType(Context context, Uri uri) {
        String mDataType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            // obtain mime type from uri
            ContentResolver mContentResolver = context.getContentResolver();
            //ask URI to send mime type
            mDataType = mContentResolver.getType(uri);
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mDataType = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }

        if (mDataType != null) {
            for (String[] MIMEType : MIME_TYPES) {
                if (mDataType.contains(MIMEType[0])) {
                    return MIMEType[1];
                }
            }
        }
        return null;
    }

    /**
     * Take the uri, check if it's a content file, and get the file name.
     * If the file is not a content file, then get the path manually.
     */
    public static String getFilename(Context context, Uri uri) {
        String result = null;

        // is this a local file or an external url?
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            // get content resolver for external uri
            ContentResolver mContentResolver = context.getContentResolver();
            Cursor cursor = mContentResolver.query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex("_display_name"));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /* now we need to check if the result was parsable by the content resolver.
         * If not (or the result was null) we then attempt to get the filename
         * manually from the path */
        if (result == null) {

            result = uri.getPath();

            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }


        /* now that we have the file name, strip one of the supported extensions. */
        Pattern regexPattern = Pattern.compile("(.+)(\\.)(mp3|wav|oga|aif|mod|it|s3m|xm)");


        Matcher matcher = regexPattern.matcher(result);
        if (matcher.find()) {
            result = matcher.group(1);
        }


        return result;
    }

    /**
     * Empty the cache of copied audio files.
     */
    public static void clearCache(Context activity) {


        File dir = new File(activity.getExternalFilesDir(null).getAbsolutePath() + "/playables");
        if (!dir.exists()) {
            return;
        }

        String[] children = dir.list();
        for (int i = 0; i < children.length; i++) {
            new File(dir, children[i]).delete();
        }
    }

    /**
     * Main part of getting a manageable audio file. We read the picked file, copy its bytes
     * to our own directory, and return the path to the copy.
     */
    public static String getPath(Context context, Uri uri) throws IOException {

        String type = getMIMEType(context, uri);

        String name = getFilename(context, uri);

        // if we don't accept the type, return null.
        if (type == null) {
            return null;
        }


        InputStream is = context.getContentResolver().openInputStream(uri);

        // read the whole uri inputstream to a byte array; available() may count only a part of it
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int count; (count = is.read(chunk)) != -1; )
            buffer.write(chunk, 0, count);
        byte[] feed = buffer.toByteArray();

        File dir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/playables");
        if (!dir.exists()) {
            // if dir not exists, check for success.
            boolean success = dir.mkdirs();
            if (!success) {
                Log.d(TAG, "Error opening or creating directory.");
            }
        }

        // create a new file, named by the last path segment only so that it stays in playables
        File newfile = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/playables/" + new File(name + type).getName());

        // create new file on disk
        newfile.createNewFile();

        OutputStream os = new FileOutputStream(newfile);

        // write our byte array to newly created file
        os.write(feed);

        is.close();

        // make sure we flush and close
        os.flush();
        os.close();

        // trigger the garbage collection.
        System.gc();

        return newfile.getAbsolutePath();
    }
}
