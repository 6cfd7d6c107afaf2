/*
 * Plays short sound effects through a SoundPool. initSounds must run first to create the pool, the
 * index map and the audio manager. addSound loads a resource under a caller-chosen index.
 * playSound plays it at the music-stream volume scaled by a device attenuation factor.
 */
package com.welletro.filebrowserfull;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.welletro.filebrowserfull.utils.DeviceUtils;

import java.util.HashMap;

public class SoundManager
{
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private AudioManager  audioManager;
	private Context context;

	public void initSounds(Context theContext)
	{
		context = theContext;
		// Up to two sounds can play at once on the music stream.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap = new HashMap<Integer, Integer>(); 
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);        
	}
	public void addSound(int Index, int SoundID)
	{
		soundPoolMap.put(Index, soundPool.load(context, SoundID, 1));
	} 

	public void playSound(int index)
	{
		float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: current volume 5 of max 15 gives 0.33 before attenuation.
		float volume = streamVolumeCurrent/streamVolumeMax;
		
		// scale the volume by the device-specific attenuation
		float attenuation = DeviceUtils.getAudioAttenuation();
		volume *= attenuation;
		
		// An index never passed to addSound gives null here, and unboxing it throws a
		// NullPointerException.
		soundPool.play(soundPoolMap.get(index), volume, volume, 1, 0, 1F);
	}
}
