/*
 * A bound service counts down whole seconds on a java.util.Timer and broadcasts the remaining
 * count under ACTION with extra DATA. Clients bind, get the service from
 * TimerMainBinder.getService, then call startCounting or stopCounting. At zero the timer task
 * stops itself, wakes the screen, disables the keyguard and opens MainActivity with TIMEUP set to
 * true.
 */
package jp.eldeza.apli.pockettimer;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service{
	public static final String DATA = "Time Count";
	public static final String ACTION = "Timer Main Service Counting";
	public static final String TIMEUP = "Time Up";
	public static final long MS = 1000L;
	private boolean timerCountingFlg = false;
	private Timer timer = null;
	private TimerTask timerTask = null;
	private long countTime = 0;
	private Intent intent = null;
	private Intent activity = null;
	private PowerManager.WakeLock wakelock = null;
	private KeyguardManager.KeyguardLock keylock = null;
	private Context context = null;

	@Override
	public IBinder onBind(Intent intent) {
		return new TimerMainBinder();
	}

	@Override
	public void onCreate(){
		super.onCreate();
		this.timerCountingFlg = false;
		this.context = getApplicationContext();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onRebind(Intent intent){

	}

	@Override
	public boolean onUnbind(Intent intent){
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(this.timer != null){
			this.timer.cancel();
			this.timer = null;
		}
	}

	/**
	 * Any earlier timer is cancelled and a keyguard disabled by an earlier time-up is re-enabled
	 * first. Example with 3: 3 is broadcast here and again at the first tick, then 2, 1 and 0
	 * follow one second apart, so time-up comes about three seconds after the call.
	 */
	public void startCounting(final long counttime){
		if(this.timer != null){
			this.timer.cancel();
		}
		if(this.keylock != null){
			this.keylock.reenableKeyguard();
		}
		this.timer = new Timer();
		this.intent = new Intent(ACTION);
		this.timerTask = new TimerTask(){
			//タイマーループ処理
			@Override
			public void run(){
				//残り値
				MainService.this.intent.putExtra(DATA, countTime);
				sendBroadcast(MainService.this.intent);
				// A count of zero or less ends the countdown; cancelling the timer keeps the
				// time-up steps from running again.
				if(countTime <= 0){
					timer.cancel();
					MainService.this.timer = null;
					MainService.this.timerTask = null;
					timerCountingFlg = false;
					PowerManager powermgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
					wakelock = powermgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "pockettimer:disableLock");
					// The wake lock releases itself after 60 seconds.
					wakelock.acquire(60 * MS);
					KeyguardManager keymgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
					keylock = keymgr.newKeyguardLock("disableLock");
					keylock.disableKeyguard();
					MainService.this.activity = new Intent(context,MainActivity.class);
					MainService.this.activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MainService.this.activity.putExtra(TIMEUP, true);
					System.gc();
					context.startActivity(MainService.this.activity);
				}else{
					/* countTimeをデクリメント */
					--countTime;
				}
			}
		};
		this.timerCountingFlg = true;
		this.countTime = counttime;
		this.intent.putExtra(DATA, this.countTime);
		sendBroadcast(this.intent);
		/* 開始 */
		this.timer.scheduleAtFixedRate(this.timerTask, 0l, MS);
	}

	/**
	 * Resets the state without sending a broadcast.
	 */
	public void stopCounting(){
		if(this.timer != null){
			this.timer.cancel();
		}
		this.timer = null;
		this.timerTask = null;
		this.timerCountingFlg = false;
		this.countTime = 0;
	}

	public boolean getTimerCountingFlg(){
		return this.timerCountingFlg;
	}

	class TimerMainBinder extends Binder{
		MainService getService(){
			return MainService.this;
		}
	}

}
