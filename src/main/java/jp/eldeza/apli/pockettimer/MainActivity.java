/*
 * Shows a number field, a Start/Stop button and a count label, and drives a timer held by
 * MainService. onCreate starts and binds the service; the connection callback stores the service
 * reference, which the button then uses to start or stop counting. Count updates arrive as
 * broadcasts carrying a long under MainService.DATA and are written into the label. A launch
 * intent with the TIMEUP extra makes the label open with "Time Up". onDestroy undoes the receiver
 * registration and the binding made in onCreate.
 */
package jp.eldeza.apli.pockettimer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity{
	/**
	 * Stays null until onServiceConnected runs, so the button relies on binding having finished.
	 */
	private MainService service = null;
	private EditText seconds = null;
	private TextView count = null;
	private final ServiceConnection connection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder){
			MainActivity.this.service = ((MainService.TimerMainBinder)binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name){
		}
	};
	private final BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// A broadcast without the DATA extra shows 0.
			MainActivity.this.count.setText(String.valueOf(intent.getLongExtra(MainService.DATA, 0)));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		this.seconds = new EditText(this);
		this.seconds.setInputType(InputType.TYPE_CLASS_NUMBER);
		Button button = new Button(this);
		button.setText("Start/Stop");
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				String text = MainActivity.this.seconds.getText().toString();
				// While counting, any press stops the timer whatever the field holds; otherwise an
				// empty field does nothing and any digits start a count of that many.
				if(MainActivity.this.service.getTimerCountingFlg()){
					MainActivity.this.service.stopCounting();
				}else if(!text.isEmpty()){
					MainActivity.this.service.startCounting(Long.parseLong(text));
				}
			}
		});
		this.count = new TextView(this);
		// Set before the layout is shown, so a relaunch at time-up opens with "Time Up" instead of
		// an empty label.
		if(getIntent().getBooleanExtra(MainService.TIMEUP, false)){
			this.count.setText("Time Up");
		}
		layout.addView(this.seconds);
		layout.addView(button);
		layout.addView(this.count);
		setContentView(layout);
		Intent intent = new Intent(this, MainService.class);
		// Starting the service as well as binding it lets it keep counting after this activity
		// unbinds.
		startService(intent);
		bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
		registerReceiver(this.receiver, new IntentFilter(MainService.ACTION));
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Undoes both registrations made at the end of onCreate.
		unregisterReceiver(this.receiver);
		unbindService(this.connection);
	}
}
