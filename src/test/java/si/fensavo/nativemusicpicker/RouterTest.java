/*
 * Runs the Router activity against a content provider registered under the authority picker. Each
 * test starts Router with the multiple extra and, when asked, the storage permissions, answers the
 * document chooser Router opened, then waits for the messages Router sends from its copying
 * threads. The checks cover the copies in playables under the app's external files directory, the
 * counts and error messages, and Helper's name, type and cache functions.
 */
package si.fensavo.nativemusicpicker;

import static elrolio.com.audioPlugin.AudioStreamPluginTest.received;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    /** The picked documents: display name from the last path segment, type from the `type` parameter. */
    public static class AudioProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns one row with only _display_name, whatever projection, selection or sort is
            // asked for.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name"});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return uri.getQueryParameter("type");
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerProvider() {
        Robolectric.setupContentProvider(AudioProvider.class, "picker");
    }

    /** Starts Router as the game does, with the storage permissions granted or not. */
    Router startRouter(boolean multiple, boolean granted) {
        // Not granting changes nothing, so grants made earlier in the same test still hold.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup runs Router up to resume, by which time it has started the chooser that choose
        // answers.
        return Robolectric.buildActivity(Router.class, new Intent(app, Router.class).putExtra("multiple", multiple)).setup().get();
    }

    /** A picked document with these bytes. */
    Uri document(Router router, String name, String type, byte... bytes) {
        Uri uri = Uri.parse("content://picker/" + name + "?type=" + type);
        // The stream is registered on this Router's resolver, so a document must be made after the
        // Router it is picked through.
        shadowOf(router.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    /** The chooser answers; the game's messages are read once the copying threads have sent theirs. */
    List<String> choose(Router router, int resultCode, Intent result, int messages) throws InterruptedException {
        Intent chooser = shadowOf(router).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        assertEquals("audio/*", chooser.getType());
        shadowOf(router).receiveResult(chooser, resultCode, result);
        // Polls every 50 ms, at most 100 times or about 5 s, until the expected number of messages
        // has arrived; on a timeout the comparison fails with what did come.
        for (int i = 0; i < 100 && received().size() < messages; i++) Thread.sleep(50);
        List<String> sorted = new ArrayList<>(received());
        // Sorted because the copying threads may report in any order; since Choose sorts before
        // Number, the path messages come first.
        Collections.sort(sorted);
        return sorted;
    }

    File playable(String name) {
        return new File(app.getExternalFilesDir(null), "playables/" + name);
    }

    @Test
    public void oneFilePickedIsCopiedAndReported() throws Exception {
        Router router = startRouter(false, true);
        Intent result = new Intent().setData(document(router, "Song.mp3", "audio/mpeg", (byte) 1, (byte) 2, (byte) 3));

        List<String> messages = choose(router, Activity.RESULT_OK, result, 2);

        // The copy is reported by its absolute path and then the count, and the copy holds the
        // document's bytes unchanged.
        assertEquals(List.of("NativeMusicPicker.ChooseAudioFileCallback: " + playable("Song.mp3").getAbsolutePath(),
                "NativeMusicPicker.NumberOfAudioFilesPickedCallback: 1"), messages);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(playable("Song.mp3").toPath()));
        assertTrue(router.isFinishing());
    }

    @Test
    public void aPickedNameStaysInPlayablesAndAStreamInPartsIsCopiedWhole() throws Exception {
        Router router = startRouter(false, true);
        // getLastPathSegment decodes the name to ../../Song.mp3, yet the copy lands as Song.mp3
        // inside playables; the two-part stream makes a read return fewer bytes than asked partway
        // through.
        Uri uri = Uri.parse("content://picker/..%2F..%2FSong.mp3?type=audio/mpeg");
        shadowOf(router.getContentResolver()).registerInputStream(uri,
                new SequenceInputStream(new ByteArrayInputStream(new byte[] {1}), new ByteArrayInputStream(new byte[] {2, 3})));

        choose(router, Activity.RESULT_OK, new Intent().setData(uri), 2);

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(playable("Song.mp3").toPath()));
    }

    @Test
    public void multipleFilesPickedAreEachCopiedAndCounted() throws Exception {
        Router router = startRouter(true, true);
        // A multiple pick arrives as ClipData; Two has no extension, so its copy takes .oga from
        // its audio/ogg type.
        ClipData clip = ClipData.newRawUri("picked", document(router, "One.wav", "audio/x-wav", (byte) 1));
        clip.addItem(new ClipData.Item(document(router, "Two", "audio/ogg", (byte) 2)));
        Intent result = new Intent();
        result.setClipData(clip);

        List<String> messages = choose(router, Activity.RESULT_OK, result, 3);

        assertEquals(List.of("NativeMusicPicker.ChooseAudioFileCallback: " + playable("One.wav").getAbsolutePath(),
                "NativeMusicPicker.ChooseAudioFileCallback: " + playable("Two.oga").getAbsolutePath(),
                "NativeMusicPicker.NumberOfAudioFilesPickedCallback: 2"), messages);
        assertTrue(playable("Two.oga").exists());
    }

    @Test
    public void cancelledNonAudioAndDeniedPermissionReportErrors() throws Exception {
        assertEquals(List.of("NativeMusicPicker.AudioFileErrorCallback: No audio file selected."),
                choose(startRouter(false, true), Activity.RESULT_CANCELED, null, 1));

        Router router = startRouter(false, true);
        Intent result = new Intent().setData(document(router, "notes.txt", "text/plain", (byte) 1));
        // A text/plain pick yields three messages, with the invalid type error among them.
        assertTrue(choose(router, Activity.RESULT_OK, result, 3).contains("NativeMusicPicker.AudioFileErrorCallback: Invalid MIME type."));

        // Undoes the read grant made by the earlier startRouter calls in this test, so this Router
        // starts without it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        router = startRouter(false, false);
        // The denied answer is delivered directly; Router then reports the storage error and
        // finishes.
        router.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(received().contains("NativeMusicPicker.AudioFileErrorCallback: Please enable permission to access your external storage."));
        assertTrue(router.isFinishing());
    }

    @Test
    public void helperNamesTypesAndClearsTheCopies() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // getMIMEType returns a mapped extension with its dot, not a MIME type, and null when the
        // extension has no mapping.
        assertEquals(".wav", Helper.getMIMEType(app, Uri.parse("file:///music/Track.wav")));
        assertEquals(null, Helper.getMIMEType(app, Uri.parse("file:///music/Track.txt")));
        // getFilename drops a mapped extension but keeps an unmapped one.
        assertEquals("Track", Helper.getFilename(app, Uri.parse("file:///music/Track.wav")));
        assertEquals("Track.txt", Helper.getFilename(app, Uri.parse("file:///music/Track.txt")));

        // Asserting mkdirs and createNewFile makes the test fail early if the setup fails; list()
        // is null for a missing directory, so the final check also needs clearCache to keep
        // playables itself.
        assertTrue(playable("").mkdirs() && playable("old.mp3").createNewFile());
        Helper.clearCache(app);
        assertEquals(0, playable("").list().length);
    }
}
