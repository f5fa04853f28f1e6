/*
 * Robolectric tests that run MainActivity against a real MainService instance whose binder is
 * wired into bindService. Each test types into the number field, clicks the button, and then
 * checks the service flag, the count label, or the activity started at time-up. The await helper
 * repeatedly idles the main looper so that broadcasts sent by the service reach the activity.
 */
package jp.eldeza.apli.pockettimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest{
	private final Application app = RuntimeEnvironment.getApplication();
	private final MainService service = Robolectric.buildService(MainService.class).create().get();
	private ViewGroup views;

	@Before
	public void launch(){
		// Makes the activity's bindService hand back this test's service, so the test and the
		// activity share one timer.
		shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, MainService.class), this.service.onBind(null));
		open(new Intent(this.app, MainActivity.class));
	}

	@After
	public void stop(){
		// Stops any count a test left running.
		this.service.stopCounting();
	}

	private void open(Intent intent){
		// The activity's LinearLayout is the first child of the content view; its children are, in
		// order, the field, the button and the label.
		this.views = (ViewGroup)((ViewGroup)Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(android.R.id.content)).getChildAt(0);
	}

	private TextView view(int index){
		return (TextView)this.views.getChildAt(index);
	}

	private void press(String seconds){
		view(0).setText(seconds);
		view(1).performClick();
	}

	/**
	 * Polls up to 50 times, 100 ms apart (about 5 s), idling the main looper each time so pending
	 * broadcasts are delivered.
	 */
	private void await(BooleanSupplier done) throws InterruptedException{
		for(int i = 0; i < 50 && !done.getAsBoolean(); i++){
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void startCountsDown() throws InterruptedException{
		press("");
		assertFalse(this.service.getTimerCountingFlg());
		press("2");
		await(() -> view(2).getText().toString().equals("1"));
	}

	@Test
	public void buttonStopsCount(){
		press("2");
		// The second press finds the timer counting, so it stops it.
		press("2");
		assertFalse(this.service.getTimerCountingFlg());
	}

	@Test
	public void timeUpOpensMainActivity() throws InterruptedException{
		press("1");
		await(() -> shadowOf(this.app).peekNextStartedActivity() != null);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Intent started = shadowOf(this.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra(MainService.TIMEUP, false));
		open(started);
		assertEquals("Time Up", view(2).getText().toString());
		// The wake lock is expected to be released once this minute of clock time has passed.
		SystemClock.sleep(60000);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		press("1");
		assertTrue(new ShadowKeyguardManager.ShadowKeyguardLock().isEnabled());
	}
}
