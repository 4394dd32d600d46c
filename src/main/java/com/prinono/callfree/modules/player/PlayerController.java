/*
 * Singleton controlling one MediaPlayer that plays records, driven through MessageDispatcher. It
 * registers itself for player and system codes and posts its own state changes back through the
 * dispatcher: 1007 on reset, 1003 when prepared, 1008 after start, 1009 after pause, 1010 after
 * stop, 1002 on completion and 1004 on error. It then reacts to some of those codes. Opening a
 * record resolves its path, resets the player and prepares it asynchronously; handling 1003 then
 * starts playback. System codes 3 and 4 pause for an interruption, 5 resumes, 8 toggles and 9
 * stops.
 */
package com.prinono.callfree.modules.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.prinono.callfree.modules.entity.RecordInfo;

import java.io.FileDescriptor;
import java.io.IOException;

public class PlayerController implements PlayerEventListener, SystemEventListener {
	private static final TaggedLogger logger = TaggedLogger.getLogger("PlayerController");
	static private PlayerController instance = null;
	private MessageDispatcher dispatcher = null;
    /**
     * Set by pause2 and cleared by start2 and stop2. reset2 and setDataSource2 leave it unchanged.
     */
    private boolean paused = false;
    private boolean preparing;
    /**
     * 0 means no interruption; 1 or 2 records which of system codes 3 or 4 arrived last. Any
     * nonzero value makes start2 and stop2 return at once.
     */
    private int focusState = 0;
    /**
     * Set only when an interruption paused active playback, so code 5 resumes only in that case.
     */
    private boolean resumeAfterFocus = false;
	private Context context;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer = null;
    private boolean prepared = false;
    /**
     * The record that toggle or resume reopens when the player is not prepared. It is replaced
     * only when open2 gets focus.
     */
    private  RecordInfo currentRecord = new RecordInfo();
	private PlayerController(Context context) {
		logger.info("PlayerControllerImpl() ---> Enter" + SystemClock.uptimeMillis());
		this.context = context;
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		dispatcher = MessageDispatcher.getInstance();
		if (mediaPlayer != null) {
            Log.v("SplashActivity", "mMediaPlayer != null");
			renewMediaPlayer2();
		} else {
			mediaPlayer = new MediaPlayer();
		}
		mediaPlayer.setWakeMode(this.context, PowerManager.PARTIAL_WAKE_LOCK);
		// Of the player codes registered here, handlePlayerEvent2 acts only on 1003, 1004 and
		// 1007. Of the system codes, handleSystemEvent2 acts only on 3, 4, 5, 8 and 9; the rest
		// reach the default branch.
		dispatcher.addPlayerListener(1005, this);
		dispatcher.addPlayerListener(1002, this);
		dispatcher.addPlayerListener(1004, this);
		dispatcher.addPlayerListener(1003, this);
		dispatcher.addPlayerListener(1007, this);
		dispatcher.addPlayerListener(1008, this);
		dispatcher.addPlayerListener(1010, this);
		dispatcher.addPlayerListener(1009, this);
		dispatcher.addPlayerListener(1011, this);
		dispatcher.addPlayerListener(1012, this);
		dispatcher.addPlayerListener(1013, this);
		dispatcher.addPlayerListener(1014, this);
		dispatcher.addPlayerListener(1015, this);
		dispatcher.addPlayerListener(1016, this);
		dispatcher.addSystemListener(3, this);
		dispatcher.addSystemListener(4, this);
		dispatcher.addSystemListener(5, this);
		dispatcher.addSystemListener(10, this);
		dispatcher.addSystemListener(11, this);
		dispatcher.addSystemListener(8, this);
		dispatcher.addSystemListener(9, this);
		dispatcher.addSystemListener(6, this);
		dispatcher.addSystemListener(23, this);
		dispatcher.addSystemListener(17, this);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PlayerController.class.getName());
		// Not reference counted, so repeated acquire calls do not stack. The completion listener
		// acquires it with a 30-second timeout.
		wakeLock.setReferenceCounted(false);
		logger.info("PlayerControllerImpl() ---> Exit" + SystemClock.uptimeMillis());
	}
   
    
    private void setDataSource2(String path, FileDescriptor fd, long startOffset, long duration) {
		logger.verbose("setDataSource() ---> Enter");
		logger.debug("setDataSource path:" + path);
		try {
			mediaPlayer.reset();
			prepared = false;
			dispatcher.sendMessage(dispatcher.obtainMessage(1007));
			mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if(!TextUtils.isEmpty(path)){
				if(path.startsWith("content://"))
					mediaPlayer.setDataSource(context, Uri.parse(path));
				else
					mediaPlayer.setDataSource(path);
			}else if(fd != null && startOffset > 0 && duration > 0){
				mediaPlayer.setDataSource(fd, startOffset, duration);
			}
			
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			// Every setup failure is posted as 1004 with arg1 0. handleError therefore only resets
			// the player and does not renew it, since renewing needs arg1 100.
			dispatcher.sendMessage(dispatcher.obtainMessage(1004, 0, 0, null));
			logger.errorWithStack("setDataSource(): ", e);
			return;
		} catch (IllegalArgumentException e) {
			dispatcher.sendMessage(dispatcher.obtainMessage(1004, 0, 0, null));
			logger.errorWithStack("setDataSource(): ", e);
			return;
		} catch (IllegalStateException e) {
			dispatcher.sendMessage(dispatcher.obtainMessage(1004, 0, 0, null));
			logger.errorWithStack("setDataSource(): ", e);
			return;
		}
		logger.verbose("setDataSource() ---> Exit");
	}
    
    private boolean isAudioInterrupted() {
		return focusState != 0;
	}
	
	/**
	 * Keeps the application context rather than the caller's. Calls after the first ignore their
	 * argument.
	 */
	public static PlayerController getInstance(Context context) {
		if (instance == null) {
			instance = new PlayerController(context.getApplicationContext());
		}
		return instance;
	}
	
	  /**
	   * arg1 is the what value from onError, or 0 for setup failures. Only 100 replaces the player
	   * instance before the reset.
	   */
	  private void handleError(Message msg) {
			logger.verbose("onErrorOccuered() ---> Enter");
			logger.error("player report error: " + msg.arg1);
			if (msg.arg1 == 100) {
				renewMediaPlayer2();
			}
			reset2();
			logger.verbose("onErrorOccuered() ---> Exit");
		}
    
    private void onPlayerPrepared() {
		logger.verbose("onPlayerPrepareEnded() ---> Enter");
		logger.info("Player prepare ended, start to play");
		start2();
		logger.verbose("onPlayerPrepareEnded() ---> Exit");
	}
	
    /**
     * Asks for lasting focus on the music stream. open2 plays only when focus is granted.
     */
    private boolean requestFocus(){
		return audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
    
    /**
     * A transient loss pauses if playing. A lasting loss abandons focus and then stops, though
     * stop2 does nothing while focusState is nonzero. Regaining focus only logs, so nothing
     * resumes from here.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				logger.debug("AUDIOFOCUS_LOSS_TRANSIENT");
				if (isPlaying()) {
					pause2();
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				logger.debug("AUDIOFOCUS_GAIN");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				logger.debug("AUDIOFOCUS_LOSS");
				audioManager.abandonAudioFocus(focusListener);
				stop2();
			}
		}
	};

    
    public void playPath(String path){
		setDataSource2(path, null, -1, -1);
	}
    
    /**
     * A fade-in driven by message 1. If paused, it sets the volume to 0, starts and posts again.
     * Each later tick adds 0.01 every 10 ms until the volume reaches 1, which takes about 100
     * ticks, or roughly one second.
     */
    private Handler volumeHandler = new Handler() {
		float volume = 1;

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (isPaused()) {
					volume = 0.0f;
					mediaPlayer.setVolume(volume, volume);
					start2();
					volumeHandler.sendEmptyMessageDelayed(1, 10);
				} else {
					volume += 0.01f;
					if (volume < 1) {
						volumeHandler.sendEmptyMessageDelayed(1, 10);
					} else {
						volume = 1;
					}
					mediaPlayer.setVolume(volume, volume);
				}
			}
		}

	};
	 /**
	  * Returns early during an interruption, so a resume must clear focusState first. Code 5 does
	  * this before calling start2.
	  */
	 public void start2() {
			logger.verbose("start() ---> Enter");
			if (isAudioInterrupted()) {
				return;
			}
			mediaPlayer.start();
			paused = false;
			dispatcher.sendMessage(dispatcher.obtainMessage(1008));
			logger.verbose("start() ---> Exit");
		}
	 
	 /**
	  * Returns to the idle state and clears prepared, so the next toggle reopens the record
	  * instead of calling start2.
	  */
	 public void stop2() {
			logger.verbose("stop() ---> Enter");
			if (isAudioInterrupted()) {
				return;
			}
			mediaPlayer.reset();
			prepared = false;
			paused = false;
			dispatcher.sendMessage(dispatcher.obtainMessage(1010));
			logger.verbose("stop() ---> Exit");
		}
	 
	 @Override
	 public void handleSystemEvent2(Message msg) {
			logger.verbose("handleSystemEvent() ---> Enter");
			logger.verbose("message: " + msg);
			switch (msg.what) {
			// interruption of the first kind; ignored while the second kind is active
			case 3:
				if (focusState != 2) {
					if (isPlaying()) {
						resumeAfterFocus = true;
						pause2();
					}
				}
				// Overwritten even when the pause was skipped, so one later code 5 clears either
				// kind of interruption.
				focusState = 1;
				break;

			// interruption of the second kind; ignored while the first kind is active
			case 4:
				if (focusState != 1) {
					if (isPlaying()) {
						resumeAfterFocus = true;
						pause2();
					}
				}
				focusState = 2;
				break;

			// interruption over: resume what was paused by it
			case 5:
				// Cleared before start2, which would otherwise return at once.
				focusState = 0;
				if (resumeAfterFocus) {
					if (isPrepared()) {
						start2();
					} else {
						// The player was reset in the meantime, so the current record is reopened,
						// which asks for focus again.
						open2(currentRecord);
					}
					resumeAfterFocus = false;
				}
				break;

			// toggle play/pause
			case 8:
				// Example: after completion prepared is false, so code 8 reopens the current
				// record from its path rather than calling start2.
				if (isPlaying()) {
					pause2();
				} else if (isPrepared()) {
					start2();
				} else {
					open2(currentRecord);
				}
				break;
				
			case 9:
				stop2();
				break;

			default:
				break;
			}
		}
		
	 
	 /**
	  * Handles codes this class posted itself. MediaPlayer callbacks reach onPlayerPrepared and
	  * handleError only after the dispatcher delivers them on its looper.
	  */
	 @Override
		public void handlePlayerEvent2(Message msg) {
			logger.verbose("handlePlayerEvent() ---> Enter");
			switch (msg.what) {
			case 1003:
				onPlayerPrepared();
				break;

			case 1007:
				onBufferingStarted();
				break;

			case 1004:
				handleError(msg);
				break;

			default:
				break;
			}
			logger.verbose("handlePlayerEvent() ---> Exit");
		}
	 
	 public RecordInfo getCurrentRecord() {
			return currentRecord;
		}
	 
	 public int getCurrentPosition() {
			if (mediaPlayer != null) {
				return mediaPlayer.getCurrentPosition();
			}
			return 0;
		}
	 
	 public int getDuration() {
			return mediaPlayer.getDuration();
		}
	 

		public boolean isPrepared() {
			return prepared;
		}
		
		public boolean isPaused() {
			return paused;
		}

		public boolean isPlaying() {
			if (mediaPlayer != null) {
				return mediaPlayer.isPlaying();
			} else {
				return false;
			}
		}
	 
	 /**
	  * Returns true whether or not focus was granted. When focus is refused, currentRecord stays
	  * unchanged and nothing plays.
	  */
	 public boolean open2(RecordInfo record) {
			logger.verbose("open(position) ---> Enter");
			if(requestFocus()){
				currentRecord = record;
				playPath(record.generateRecordCompletePath(context));
				
			}
			logger.verbose("open(position) ---> Exit");
			return true;
		}
		 
		/**
		 * Does not check the player state. Every caller in this class checks isPlaying first.
		 */
		public void pause2() {
			logger.verbose("pause() ---> Enter");
			mediaPlayer.pause();
			paused = true;
			dispatcher.sendMessage(dispatcher.obtainMessage(1009));
			logger.verbose("pause() ---> Exit");
		}
		
		/**
		 * Releases the player and builds a new one. Listeners are not carried over, but
		 * setDataSource2 sets them before each play.
		 */
		public void renewMediaPlayer2() {
			logger.verbose("renewMediaPlayer() ---> Enter");
			mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			prepared = false;
			logger.verbose("renewMediaPlayer() ---> Exit");
		}
		
		 public void reset2() {
				logger.verbose("reset() ---> Enter");
				mediaPlayer.reset();
				prepared = false;
				logger.verbose("reset() ---> Enxit");
			}
		 
		 /**
		  * The position is in milliseconds and is narrowed to int for MediaPlayer.
		  */
		 public void seekTo(long position) {
				logger.verbose("seek() ---> Enter");
				mediaPlayer.seekTo((int) position);
				logger.verbose("seek() ---> Enter");
			}
		 
		  private PowerManager.WakeLock wakeLock;

		  
		/**
		 * Keeps the CPU awake for 30 seconds after playback ends, posts 1002 and gives up audio
		 * focus. Because prepared becomes false, a later toggle reopens the record.
		 */
		MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					prepared = false;
					preparing = false;
					wakeLock.acquire(30000);
					dispatcher.sendMessage(dispatcher.obtainMessage(1002));
					audioManager.abandonAudioFocus(focusListener);
				}
			};

			
				/**
				 * Returning true marks the error as handled, so MediaPlayer does not also call the
				 * completion listener. The what and extra codes go to handleError through 1004.
				 */
				MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer player, int what, int extra) {
						prepared = false;
						preparing = false;
						dispatcher.sendMessage(dispatcher.obtainMessage(1004, what, extra, null));
						return true;
					}
				};

			
				MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {

					@Override
					public void onBufferingUpdate(MediaPlayer player, int percent) {
					}
				};
				/**
				 * Only marks the player prepared and posts 1003. Playback starts when the
				 * dispatcher delivers that code.
				 */
				MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						prepared = true;
						preparing = false;
						dispatcher.sendMessage(dispatcher.obtainMessage(1003));
					}
				};
				
				private void onBufferingStarted() {
				}
}
