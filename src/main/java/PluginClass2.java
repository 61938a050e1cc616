/*
 * Sets up a Visualizer on audio session 0, the output mix, and stores each captured waveform and
 * FFT byte array in fields that callers poll through the getters. Initialize must run first; until
 * then, or until the first capture, the getters return null. The state string holds "OK" or the
 * text of the last setup error.
 */
import android.app.Application;
import android.content.Context;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class PluginClass2 extends Application {

	String _state = "uninitialized";

	public void Initialize(int n)
	{
		_state = "OK";

		// Initialize again replaces the Visualizer, so the one before is released.
		if (visualizer != null)
		{
			visualizer.release();
			visualizer = null;
		}

		// Index 1 of the range is the largest capture size the device allows.
		int [] range = Visualizer.getCaptureSizeRange();
		try 
		{
			visualizer = new Visualizer(0);
			if (visualizer != null)
			{
				// The capture size can only be changed while the Visualizer is disabled.
				visualizer.setEnabled(false);
				visualizer.setCaptureSize(range[1]);
			}
		}
		catch(UnsupportedOperationException e) {_state = "UnsupportedOperationException";}
		catch(IllegalStateException e) {_state = "Visualizer IllegalStateException";}
		catch(RuntimeException e) {_state = "Visualizer RuntimeException";}

		// Without a Visualizer the state keeps the error above.
		if (visualizer == null) return;

		try 
		{
			Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() 
			{  
				public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)  
				{  
					setVSWaveForm(bytes);
				}  
				public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) 
				{  
					setVSFftData(bytes);  
				}  
			};
			// Captures at half the maximum rate and asks for both waveform and FFT data.
			visualizer.setDataCaptureListener(captureListener, Visualizer.getMaxCaptureRate() / 2, true, true);
		}
		catch(Exception e) {_state = "E2 " + e.getMessage();}

		try { visualizer.setEnabled(true); }
		catch(Exception e) {_state = "E3 " + e.getMessage();}
	}

	public String GetState(){ return _state;}

	Visualizer visualizer; 
	
	byte[] currentWaveForm;
	byte[] currentFftData;

    void setVSWaveForm(byte[] v)  
    { 
 		currentWaveForm = v;  
    } 

    void setVSFftData(byte[] v) {  
 		currentFftData = v;
    } 

    public byte[] GetCurrentData1()
    {
    	return currentWaveForm;
    }

    public byte[] GetCurrentData2()
    {
    	return currentFftData;
    }

	public void PrintString(final Context ctx, final String str) 
	{    
	    // Posting to the main looper lets callers on any thread show a Toast.
	    Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();
            }
        });
	}
}
