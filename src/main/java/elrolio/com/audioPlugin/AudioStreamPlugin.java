/*
 * Bridges Unity to Android audio playback and visualization through one static fragment instance.
 * _initiateFragment creates it and attaches it to the Unity activity's view tree, after which
 * Unity calls its methods directly. setUpMediaPlayer plays a path or URL. A Visualizer on that
 * player's session, or on the global mix, supplies FFT bytes that getFftMagnitudes turns into
 * magnitudes. The *Visualization methods show one on-screen view from the inflated layout, bound
 * to the same session. Events go back to Unity as UnitySendMessage strings, aimed at the object
 * and method stored by _setUnityGameObjectNameAndMethodName, and microphone permission results are
 * reported the same way.
 */
package elrolio.com.audioPlugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.chibde.BaseVisualizer;
import com.chibde.visualizer.BarVisualizer;
import com.chibde.visualizer.CircleVisualizer;
import com.chibde.visualizer.LineBarVisualizer;
import com.chibde.visualizer.LineVisualizer;
import com.chibde.visualizer.SquareBarVisualizer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class AudioStreamPlugin extends Fragment {

    public static final String AudioPluginTAG = "AudioPluginAndroid";
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the microphone
     * permission request.
     */
    private static final int REQUEST_MICROPHONE = 10;

    /**
     * View id given to the container the fragment is added into, so the fragment transaction can
     * address that container.
     */
    private static final int CONTENT_VIEW_ID = 10101010;
    /**
     * Single shared instance set by _initiateFragment; the static methods and the UI-thread
     * runnables reach the fragment and its view through it.
     */
    private static AudioStreamPlugin instance ;

    private MediaPlayer mediaPlayer;

    private Visualizer mVisualizer;
    /**
     * Buffer refilled in place by each getFftMagnitudes call; its length (1024, from
     * _initiateFragment) fixes the size of the returned array.
     */
    private byte[] fftData;

    /**
     * The library view currently shown, set by the visualization methods and cleared by
     * stopCustomVisualizer.
     */
    private BaseVisualizer baseVisualizer;

    private View rootViewOfFragment;

    private Context mContext;
    private Activity mActivity;

    private String msgReceivingGameObjectName = "";
    private String msgReceivingMethodName = "";

    /**
     * Only errors[0] is written, holding the status code of the latest getFft call.
     */
    private int[] errors;

    /**
     * Reset by each setUpVisualizer, so the first waveform capture after every setup sends exactly
     * one AudioVisualizerSetUpComplete.
     */
    private boolean visualizerReady = false;

    /**
     * Session the on-screen views attach to: the player's session after setUpPlayerVisualizer, and
     * 0 (the global output mix) initially and after setUpDefaultVisualizer.
     */
    private int audioSessionId = 0;

    /**
     * Must run before any other call: it creates the instance, allocates its buffers, binds it to
     * Unity's current activity, then attaches it to the view tree.
     */
    public static void _initiateFragment(){

        instance = new AudioStreamPlugin();

        instance.fftData = new byte[1024];
        instance.errors = new int[2];

        instance.mContext = UnityPlayer.currentActivity;
        instance.mActivity = UnityPlayer.currentActivity;

        _addFragmentToActivity();

    }


    /**
     * Finds the first leaf view under the activity's content root, gives that leaf's parent the id
     * CONTENT_VIEW_ID and adds the fragment into it; if no leaf or no parent is found, nothing is
     * attached.
     */
    public static void _addFragmentToActivity(){
        ViewGroup rootViewOfUnityActivity = UnityPlayer.currentActivity.findViewById(android.R.id.content);
        View contentView = getLeafView(rootViewOfUnityActivity);
        if (contentView != null) {
            ViewGroup contentParent = (ViewGroup)contentView.getParent();
            if (contentParent != null) {
                contentParent.setId(CONTENT_VIEW_ID);
                UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(contentParent.getId(), instance).commit();
            }
        }
    }
    /**
     * Depth-first search for the first view that is not a ViewGroup. An empty ViewGroup yields
     * null, so the search moves on to the next sibling, and a tree made only of empty groups
     * yields null.
     */
    private static View getLeafView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx=0; idx < viewGroup.getChildCount(); idx++) {
                View candidateView = getLeafView(viewGroup.getChildAt(idx));
                if (candidateView != null) return candidateView;
            }
            return null;
        } else {
            return view;
        }
    }

    /**
     * Plays a file path or stream url through the plug-in's own mediaPlayer, replacing the one it
     * had. AudioPlayerPrepared is sent once it is prepared and playing.
     */
    public void setUpMediaPlayer(String path){
        // The previous player is released before it is replaced; mVisualizer, which may still be
        // bound to the old session, is not touched here.
        if(mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
        } catch (IOException e) {
            // On a bad path the new, unconfigured player stays in mediaPlayer and no prepared
            // message is sent.
            Log.e(AudioPluginTAG, "setUpMediaPlayer: " + e.getMessage());
            return;
        }
        // Playback starts only once asynchronous preparation finishes, so a stream URL does not
        // block the calling thread; Unity is told at that point.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                sendCallbackMessageToUnity(msgReceivingGameObjectName, msgReceivingMethodName, AudioStreamPluginMessages.AudioPlayerPrepared.toString());
            }
        });
        mediaPlayer.prepareAsync();
    }

    /**
     * Links the visualizer to the audio session of mediaPlayer.
     * if audioSessionId > 0, visualizer is visualizing the audio playing from that MediaPlayer.
     * if audioSessionId == 0, visualizer is visualizing audio from the global output mix.
     */
    public void setUpPlayerVisualizer(){
        // Needs setUpMediaPlayer to have run first, otherwise mediaPlayer is null; the stored id
        // is reused later by the on-screen visualization methods.
        audioSessionId = mediaPlayer.getAudioSessionId();
        mVisualizer = new Visualizer(audioSessionId);
        setUpVisualizer();
    }

    /**
     * Visualizer on the global output mix (audio session 0).
     */
    public void setUpDefaultVisualizer(){
        audioSessionId = 0;
        mVisualizer = new Visualizer(audioSessionId);
        setUpVisualizer();
    }

    /**
     * setup mVisualizer
     */
    public void setUpVisualizer(){
        // Cleared so this new Visualizer reports readiness once, even if an earlier one already
        // did.
        visualizerReady = false;
        mVisualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
        mVisualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
        // Largest capture size the device supports (1024), which getFft needs to fill fftData.
        int captureSize = mVisualizer.getCaptureSizeRange()[1];
        mVisualizer.setCaptureSize(captureSize);
        // The rate is half the device maximum, and only waveform capture is requested (true,
        // false). The waveform serves purely as a readiness signal, while FFT data is pulled on
        // demand by getFftMagnitudes.
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {
                // the first captured waveform tells Unity the visualizer is ready
                if(!visualizerReady) {
                    instance.sendCallbackMessageToUnity(msgReceivingGameObjectName, msgReceivingMethodName, AudioStreamPluginMessages.AudioVisualizerSetUpComplete.toString());
                    visualizerReady = true;
                }
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {
            }
        }, mVisualizer.getMaxCaptureRate() / 2, true, false);
        mVisualizer.setEnabled(true);
    }

    /**
     * Releases the capture Visualizer, after which getFftMagnitudes returns zeros, then queues
     * removal of the on-screen view.
     */
    public void stopVisualizer(){
        if(mVisualizer != null){
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
        stopCustomVisualizer();
    }

    private void stopCustomVisualizer() {
        // View changes are posted to the UI thread because Unity calls in on its own thread; posts
        // run in order, so a following visualization setup sees baseVisualizer already cleared.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(baseVisualizer != null){
                    // The view's own Visualizer is disabled before the view is released, so it
                    // stops delivering data.
                    baseVisualizer.getVisualizer().setEnabled(false);
                    baseVisualizer.setVisibility(View.GONE);
                    baseVisualizer.release();
                    baseVisualizer = null;
                }

            }
        });
    }

    /**
     * get an array of fft magnitude values.
     * Should be called as fast as possible to get a more updated frequency range magnitude values.
     * @return fftMagnitudes array.
     */
    public float[] getFftMagnitudes(){
        // Before any Visualizer exists this returns an all-zero array of the same 513 values.
        if(mVisualizer == null)
            return new float[fftData.length / 2 + 1];

        // getFft fills fftData in packed form: bytes 0 and 1 hold the real parts of DC and
        // Nyquist, then each pair (2k, 2k+1) holds the real and imaginary parts of bin k.
        errors[0] = mVisualizer.getFft(fftData);
        /*
         * Pull data points from the FFT and make it into magnitudes
         */
        int n = fftData.length;
        // With n=1024 this gives 513 magnitudes, for bins 0 through 512.
        float[] magnitudes = new float[n / 2 + 1];
        magnitudes[0] = Math.abs(fftData[0]);      // DC
        magnitudes[n / 2] = Math.abs(fftData[1]);  // Nyquist
        // Example: bin 1 reads fftData[2]=3 and fftData[3]=4 and stores hypot(3,4)=5.
        for (int k = 1; k < n / 2; k++) {
            int i = k * 2;
            magnitudes[k] = (float) Math.hypot(fftData[i], fftData[i + 1]);
        }

        return magnitudes;
    }


    /**
     * Unity game C# script function calling/call back to pass unity game object name and method name to call the function back.
     * @param gameObjectName
     * @param methodName
     */
    public void _setUnityGameObjectNameAndMethodName(String gameObjectName, String methodName){
        // Both names must be non-empty for sendCallbackMessageToUnity to deliver anything; until
        // this is called, every callback is dropped.
        msgReceivingGameObjectName = gameObjectName;
        msgReceivingMethodName = methodName;
    }


    /**
     * Android fragment call back to pass messages/events to Unity game object
     * @param unityGameObject
     * @param unityMethodName
     */
    void sendCallbackMessageToUnity(String unityGameObject, String unityMethodName, String message){
        // Skips sending while either name is still the empty default.
        if(unityGameObject.length() > 0 && unityMethodName.length() > 0)
            UnityPlayer.UnitySendMessage(unityGameObject, unityMethodName, message);

    }


    /**
     * Requests RECORD_AUDIO only when it is missing; the answer arrives in
     * onRequestPermissionsResult under REQUEST_MICROPHONE.
     */
    void requestMicPermission(){
        if (mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.e(AudioPluginTAG,"requestMicPermission1===");
            requestPermissions( new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        Log.e(AudioPluginTAG,"onRequestPermissionsResult===");
        // Only REQUEST_MICROPHONE is handled; other codes just log.
        switch (requestCode) {
            case REQUEST_MICROPHONE: {
                Log.e(AudioPluginTAG,"onRequestPermissionsResult1===");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(AudioPluginTAG,"onRequestPermissionsResult2===");
                    // A grant is reported to Unity as PermissionGranted through the shared check.
                    _checkMicrophonrPermission();

                } else {
                    Log.e(AudioPluginTAG,"onRequestPermissionsResult3===");
                    // A denial or a cancellation shows a dialog that cannot be dismissed. Its only
                    // button opens this app's system settings page with request code 1001, which
                    // onActivityResult handles.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Permission Required");
                    builder.setCancelable(false);
                    builder.setMessage("You have to grant permission for microphone to use audio visualizer");
                    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent =  new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", mContext.getPackageName(), null));
                            startActivityForResult(intent,1001);
                        }
                    });
                    builder.create().show();
                }
            }
        }
        Log.e(AudioPluginTAG,"onRequestPermissionsResult4===");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code used by the settings dialog above; the user is back from it.
        if(requestCode == 1001){
            // Back from settings, a grant is reported; otherwise permission is asked again, and a
            // further refusal leads back to the same dialog.
            if(checkMicrophonePermission()) {
                _checkMicrophonrPermission();
            }
            else
                requestPermissions( new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
        }
    }


    /**
     * Reports the current permission state to Unity as PermissionGranted or PermissionNotGranted
     * and returns the same answer to the caller.
     */
    public boolean _checkMicrophonrPermission(){
        if(checkMicrophonePermission()) {
            sendCallbackMessageToUnity(msgReceivingGameObjectName, msgReceivingMethodName,"PermissionGranted");
            return true;
        }

        // permission not granted.
        sendCallbackMessageToUnity(msgReceivingGameObjectName, msgReceivingMethodName,"PermissionNotGranted");
        return false;
    }

    /**
     * Below API 23 (M) this always returns false, so callers report PermissionNotGranted there.
     */
    private boolean checkMicrophonePermission(){
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==  PackageManager.PERMISSION_GRANTED ){
                return true;
            }else{
                return false;
            }
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater,container,savedInstanceState);

        // Keeps this fragment object across activity recreation, so the static instance stays the
        // live fragment.
        setRetainInstance(true);
        // The layout must hold the views visualizerLine, visualizerBar, visualizerCircle,
        // visualizerSquareBar and visualizerLineBar, which the visualization methods look up.
        return inflater.inflate(R.layout.fragment_web_view,container,false);
    }


    /**
     * Shows the line view over the session in audioSessionId. A value of -1 for strokeWidth, the
     * margins or the size keeps the defaults, and an empty hexColor keeps the default color.
     */
    public void lineVisualization(final String hexColor, final int strokeWidth, final int leftMargin, final int topMargin, final int width,
                                  final int height){

        // Queued before the setup runnable, so the previous view is hidden and released first.
        stopCustomVisualizer();

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Requires the fragment view to exist, which happens only after the fragment has
                // been attached and onCreateView has run.
                rootViewOfFragment = instance.getView();
                LineVisualizer visualizer = rootViewOfFragment.findViewById(R.id.visualizerLine);
                baseVisualizer = visualizer;
                visualizer.setVisibility(View.VISIBLE);

                setUpVisualizerDimension(baseVisualizer,leftMargin,topMargin,width,height,hexColor);

                visualizer.setStrokeWidth(1);
                if(strokeWidth != -1)
                    visualizer.setStrokeWidth(strokeWidth);

                // Binds to the session chosen by the last setUp*Visualizer call, or to 0 if none
                // has run.
                visualizer.setPlayer(audioSessionId);

            }
        });

    }

    /**
     * Same flow as lineVisualization, for the bar view; density defaults to 80 unless a value
     * other than -1 is given.
     */
    public void barVisualization(final String hexColor, final int density, final int leftMargin, final int topMargin, final int width,
                                 final int height){

        stopCustomVisualizer();

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                rootViewOfFragment = instance.getView();
                BarVisualizer visualizer = rootViewOfFragment.findViewById(R.id.visualizerBar);
                visualizer.setVisibility(View.VISIBLE);
                baseVisualizer = visualizer;

                setUpVisualizerDimension(baseVisualizer,leftMargin,topMargin,width,height,hexColor);

                visualizer.setDensity(80);
                if(density != -1)
                    visualizer.setDensity(density);

                visualizer.setPlayer(audioSessionId);

            }
        });

    }

    /**
     * Same flow, for the circle view; radiusMultiplier has no -1 default and is always applied.
     */
    public void circleVisualization(final String hexColor, final int strokeWidth, final int leftMargin, final int topMargin, final int width,
                                    final int height, final float radiusMultiplier){

        stopCustomVisualizer();

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                rootViewOfFragment = instance.getView();
                CircleVisualizer visualizer = rootViewOfFragment.findViewById(R.id.visualizerCircle);
                visualizer.setVisibility(View.VISIBLE);
                baseVisualizer = visualizer;

                setUpVisualizerDimension(baseVisualizer,leftMargin,topMargin,width,height,hexColor);

                visualizer.setRadiusMultiplier(radiusMultiplier);

                visualizer.setStrokeWidth(1);
                if(strokeWidth != -1)
                    visualizer.setStrokeWidth(strokeWidth);

                visualizer.setPlayer(audioSessionId);

            }
        });

    }

    /**
     * Same flow, for the square bar view; density defaults to 60 and gap to 2, and each is
     * replaced by any value other than -1.
     */
    public void squareBarVisualization(final String hexColor, final int density, final int leftMargin, final int topMargin, final int width,
                                       final int height, final int gap){

        stopCustomVisualizer();

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                rootViewOfFragment = instance.getView();
                SquareBarVisualizer visualizer = rootViewOfFragment.findViewById(R.id.visualizerSquareBar);
                visualizer.setVisibility(View.VISIBLE);
                baseVisualizer = visualizer;

                setUpVisualizerDimension(baseVisualizer,leftMargin,topMargin,width,height,hexColor);

                visualizer.setDensity(60);
                if(density != -1)
                    visualizer.setDensity(density);

                visualizer.setGap(2);
                if(gap != -1)
                    visualizer.setGap(gap);

                visualizer.setPlayer(audioSessionId);

            }
        });

    }

    /**
     * Same flow, for the line bar view, with density defaulting to 60.
     */
    public void lineBarVisualization(final String hexColor, final int density, final int leftMargin, final int topMargin, final int width,
                                     final int height){

        stopCustomVisualizer();

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                rootViewOfFragment = instance.getView();
                LineBarVisualizer visualizer = rootViewOfFragment.findViewById(R.id.visualizerLineBar);
                baseVisualizer = visualizer;
                visualizer.setVisibility(View.VISIBLE);

                setUpVisualizerDimension(baseVisualizer,leftMargin,topMargin,width,height,hexColor);

                visualizer.setDensity(60);
                if(density != -1)
                    visualizer.setDensity(density);

                visualizer.setPlayer(audioSessionId);

            }
        });

    }

    /**
     * Applies the size, margins and color shared by all visualization methods; -1 means leave that
     * property as the layout defines it.
     */
    private void setUpVisualizerDimension(BaseVisualizer visualizer, int leftMargin, int topMargin, int width, int height, String hexColor){
        // The size is replaced only when both width and height are given; new RelativeLayout
        // params drop any margins from the layout, which is why margins are set afterwards.
        if(width != -1 && height != -1) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            visualizer.setLayoutParams(params);
        }
        // Margins are written into whichever params are current: the new ones, or those from the
        // layout.
        if(leftMargin != -1)
            ((ViewGroup.MarginLayoutParams) visualizer.getLayoutParams()).leftMargin = leftMargin;
        if(topMargin != -1)
            ((ViewGroup.MarginLayoutParams) visualizer.getLayoutParams()).topMargin = topMargin;

        // default color unless a hex color string is given
        visualizer.setColor(mContext.getColor(R.color.myColor1));
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for anything else.
        if(!hexColor.isEmpty())
            visualizer.setColor(Color.parseColor(hexColor));
    }



}
