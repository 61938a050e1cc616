/*
 * Event names sent to Unity as callback message strings through toString.
 */
package elrolio.com.audioPlugin;

enum AudioStreamPluginMessages
{
	AudioPlayerPrepared,
	AudioVisualizerSetUpComplete,
}
