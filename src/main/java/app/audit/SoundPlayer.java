package app.audit;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer {

    private static SoundPool soundPool;
    private static HashMap soundsMap;
    private static AudioManager audioManager;
    private static Context context;

    private static SoundPlayer instance = null;

    /**
     * init must have run first, because soundsMap and audioManager are used here without null
     * checks.
     */
    public static void release(){
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        soundsMap.clear();
        audioManager.unloadSoundEffects();
        instance = null;
    }

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public static void init(Context context) {
        SoundPlayer.context = context;
        //Set up the SoundPool.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundsMap = new HashMap<Integer, Integer>();
        audioManager = (AudioManager) SoundPlayer.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void loadSounds(){
        // Keys 1 to 3 are the IDs that callers pass to play().
        soundsMap.put(1, soundPool.load(context, R.raw.door_bell, 1));
        soundsMap.put(2, soundPool.load(context, R.raw.car_annoying_alarm, 1));
        soundsMap.put(3, soundPool.load(context, R.raw.sharp_clock_bell, 1));
    }

    public static void play(int soundId, float playbackRate){
        // Nothing is loaded while the screen is paused (a scan delivered by onNewIntent or
        // onActivityResult arrives then): nothing plays.
        if (soundPool == null) return;
        // Current music volume over its maximum, e.g. 6 of 15 gives 0.4.
        float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A soundId outside the loaded keys gives null here, and unboxing it throws. Loop 0 plays
        // the sound once.
        soundPool.play((Integer) soundsMap.get(soundId), volume, volume, 1, 0, playbackRate);
    }
}
