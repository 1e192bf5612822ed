/*
 * Shared sound holder: a SoundPool preloaded with the effects and a single MediaPlayer for the
 * looping background track, each chosen by index into its resource table. The static flags, kept
 * in step by AppGame, gate playback. playGameSound does nothing until loadResouse has run.
 * releaseBg frees the track whenever it is replaced or all sound stops.
 */
package com.callavex.game.tribalhero.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.callavex.game.tribalhero.R;

/**
 * 音效(SoundPool)和背景音乐(MediaPlayer)管理
 */
public class SoundManager {
	public static boolean bMusicFlag = true;
	public static boolean bSoundFlag = true;

	private static SoundManager instance;

	// 背景音乐: 0 主菜单, 1..5 各场景战斗, 6 选关
	private static final int[] arrBgRes = { R.raw.music_main, R.raw.music_fight1, R.raw.music_fight2,
			R.raw.music_fight3, R.raw.music_fight4, R.raw.music_fight5, R.raw.music_scene };
	// 音效
	private static final int[] arrSoundRes = { R.raw.sdn_skill_dizhen, R.raw.sdn_skill_huoyu,
			R.raw.sdn_skill_luoshi, R.raw.sdn_skill_dici, R.raw.sdn_click1, R.raw.sdn_arrow, R.raw.sdn_arrow_3,
			R.raw.sdn_arrow_2, R.raw.sdn_arrow_1, R.raw.sdn_victory, R.raw.sdn_failer, R.raw.sdn_beattcted };

	private SoundPool soundPool;
	private int[] arrSoundId;
	private MediaPlayer bgPlayer;
	private int iCurBg = -1;

	private SoundManager() {
	}

	public static synchronized SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	/**
	 * 加载所有音效
	 */
	@SuppressWarnings("deprecation")
	public void loadResouse(Context context) {
		// One stream per effect lets all effects overlap. The fields are set only after every load
		// is queued, ids first, so playGameSound sees either no pool or a full id table.
		SoundPool pool = new SoundPool(arrSoundRes.length, AudioManager.STREAM_MUSIC, 0);
		int[] ids = new int[arrSoundRes.length];
		for (int i = 0; i < arrSoundRes.length; i++) {
			ids[i] = pool.load(context, arrSoundRes[i], 1);
		}
		arrSoundId = ids;
		soundPool = pool;
	}

	/**
	 * 播放背景音乐(循环), 换曲时释放上一首
	 */
	public void playBgSound(Context context, int index) {
		if (!bMusicFlag) {
			return;
		}
		// A new player is made only when none exists or the index changed; the same index simply
		// resumes.
		if (bgPlayer == null || iCurBg != index) {
			releaseBg();
			bgPlayer = MediaPlayer.create(context.getApplicationContext(), arrBgRes[index]);
			// MediaPlayer.create returns null on failure; iCurBg is then -1, so the next call
			// tries again.
			if (bgPlayer == null) {
				return;
			}
			bgPlayer.setLooping(true);
			iCurBg = index;
		}
		if (!bgPlayer.isPlaying()) {
			bgPlayer.start();
		}
	}

	/**
	 * 暂停背景音乐(只暂停正在放的这一首)
	 */
	public void pauseBgSound(int index) {
		// A pause for a track other than the current one is ignored.
		if (bgPlayer != null && iCurBg == index && bgPlayer.isPlaying()) {
			bgPlayer.pause();
		}
	}

	/**
	 * 播放音效
	 */
	public void playGameSound(int index) {
		if (bSoundFlag && soundPool != null) {
			soundPool.play(arrSoundId[index], 1f, 1f, 0, 0, 1f);
		}
	}

	/**
	 * 停止所有声音
	 */
	public void stopAllSound() {
		releaseBg();
		if (soundPool != null) {
			// autoPause pauses the effect streams without releasing the pool.
			soundPool.autoPause();
		}
	}

	private void releaseBg() {
		if (bgPlayer != null) {
			bgPlayer.stop();
			bgPlayer.release();
			bgPlayer = null;
		}
		iCurBg = -1;
	}
}
