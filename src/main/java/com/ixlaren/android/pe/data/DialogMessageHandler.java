/*
 * Turns UI events from the network side into Android UI on the thread whose looper this Handler
 * uses. Each Message carries a bundle with type, title, text and req, and handleMessage picks a
 * dialog, toast, activity switch, progress change or redraw by comparing type with UiEventType
 * ordinals. Dialog buttons are served by small listener classes that keep this handler as owner
 * and reach its service and PlayerState through it. setService must run before any button that
 * sends is pressed. The context must be an Activity for view, progress-dialog, progress-bar and
 * refresh events.
 */
package com.ixlaren.android.pe.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.activity.ArenaRegisterActivity;
import com.ixlaren.android.pe.activity.CharItemActivity;
import com.ixlaren.android.pe.activity.CityActivity;
import com.ixlaren.android.pe.activity.RegisterActivity;
import com.ixlaren.android.pe.activity.WorldActivity;
import com.ixlaren.android.pe.activity.WorldListActivity;
import com.ixlaren.android.pe.net.LocalService;
import com.ixlaren.android.pe.net.UiEventType;

import java.util.HashMap;
import java.util.Map;

public class DialogMessageHandler extends Handler {

	/**
	 * Used to build dialogs and, cast to Activity, to start activities and find views, so a
	 * non-Activity context fails those casts.
	 */
	final Context context;

	final PlayerState dataManager = PlayerState.getInstance();

	/**
	 * Null until setService is called, and listeners dereference it when their buttons are
	 * pressed.
	 */
	LocalService service = null;

	public DialogMessageHandler(Context context_) {
		context = context_;
	}

	/**
	 * Shown from the forgot button of the password prompt. OK hands both fields to
	 * BindClickListener, the neutral button gets only the name field, and cancel has no listener,
	 * so it just dismisses.
	 */
	public void showRebindDialog() {
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.rebind_entry, null);
		TextView message = (TextView) textEntryView.findViewById(R.id.message);
		EditText name = (EditText) textEntryView.findViewById(R.id.name);
		EditText password = (EditText) textEntryView
				.findViewById(R.id.password);
		message.setText(R.string.reg_rebind_desc);
		name.setText(""); // $NON-NLS-1$
		password.setText(""); // $NON-NLS-1$
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
				.setTitle(R.string.alert_confirm)
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_button_ok,
						new BindClickListener(this, name, password))
				.setNeutralButton(R.string.alert_button_email,
						new NameConfirmListener(this, name))
				.setNegativeButton(R.string.alert_button_cancel, null);
		alertBuilder.show();
	}

	public void setService(LocalService service_) {
		service = service_;
	}

	/**
	 * Sends a UE request that carries only the account name.
	 */
	public void requestPasswordEmail(String name) {
		Map params = new HashMap();
		params.put("OP", "UE"); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("NA", name); //$NON-NLS-1$
		service.sendParams(params);
	}

	@Override
	public void handleMessage(Message msg) {
		// process incoming messages here
		int type = msg.getData().getInt("type"); //$NON-NLS-1$
		String title = msg.getData().getString("title"); //$NON-NLS-1$
		String message = msg.getData().getString("text"); //$NON-NLS-1$
		// req holds the JSON text of a request, which the retry button parses and sends again.
		String params = msg.getData().getString("req"); //$NON-NLS-1$
		if (type == UiEventType.ALERT.ordinal()) {
			// Any failure while building or showing the dialog is logged under tag P and dropped.
			try {
				new AlertDialog.Builder(context).setTitle(title)
						.setMessage(message)
						.setPositiveButton(R.string.alert_button_ok, null)
						.show();
			} catch (Exception e) {
				Log.e("P", e.toString()); //$NON-NLS-1$
				e.printStackTrace();
			}
		} else if (type == UiEventType.INPUT.ordinal()) {
			// title becomes the prompt and text the editable suggestion. OK saves the edited value
			// as the password.
			try {
				LayoutInflater factory = LayoutInflater.from(context);
				final View textEntryView = factory.inflate(
						R.layout.text_confirm, null);
				TextView textViewMessage = (TextView) textEntryView
						.findViewById(R.id.message);
				EditText editTextSuggest = (EditText) textEntryView
						.findViewById(R.id.text);
				textViewMessage.setText(title);
				editTextSuggest.setText(message);
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(R.string.alert_confirm)
						.setView(textEntryView)
						.setPositiveButton(R.string.alert_button_ok,
								new InputConfirmListener(this, editTextSuggest))
						.setNeutralButton(R.string.alert_button_forgot,
								new ForgotClickListener(this))
						.setNegativeButton(R.string.alert_button_cancel, null)
						.show();
			} catch (Exception e) {
				Log.e("P", e.toString()); // $NON-NLS-1$
				e.printStackTrace();
			}
		} else if (type == UiEventType.RETRY.ordinal()) {
			try {
				// Retry resends the stored request through RetryClickListener, and cancel drops
				// it.
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(R.string.alert_button_retry,
								new RetryClickListener(this, params))
						.setNegativeButton(R.string.alert_button_cancel,
								new CancelClickListener(this)).show();
			} catch (Exception e) {
				Log.e("P", e.toString()); // $NON-NLS-1$
				e.printStackTrace();
			}
		} else if (type == UiEventType.TOAST.ordinal()) {
			// Texts over 20 characters get the long duration: a 25-character text gets LENGTH_LONG
			// and a 20-character one gets LENGTH_SHORT.
			int duration = message.length() > 20 ? Toast.LENGTH_LONG
					: Toast.LENGTH_SHORT;
			Toast toast = MessageUtil.makeToast(context.getApplicationContext(),
					message, duration);
			toast.show();
		} else if (type == UiEventType.NOTIFY.ordinal()) {
			// notifications are not shown here
		} else if (type == UiEventType.VIEW.ordinal()) {
			Intent myIntent = null;
			// view is a layout resource id naming the screen to open. Ids that match no case start
			// nothing, and the finish flag is then ignored.
			int view = msg.getData().getInt("view"); //$NON-NLS-1$
			boolean finish = msg.getData().getBoolean("finish"); //$NON-NLS-1$
			switch (view) {
			case R.layout.register:
				myIntent = new Intent((Activity) context, RegisterActivity.class);
				break;
			case R.layout.arena_register:
				myIntent = new Intent((Activity) context,
						ArenaRegisterActivity.class);
				break;
			case R.layout.city:
				myIntent = new Intent((Activity) context, CityActivity.class);
				break;
			case R.layout.world:
				myIntent = new Intent((Activity) context, WorldActivity.class);
				break;
			case R.layout.worldlist:
				myIntent = new Intent((Activity) context, WorldListActivity.class);
				break;
			// 100 and 101 both open CharItemActivity, which gets the value itself as the TYPE
			// extra.
			case 100:
			case 101:
				myIntent = new Intent((Activity) context,
						CharItemActivity.class);
				myIntent.putExtra("TYPE", view); //$NON-NLS-1$
				break;
			}
			if (myIntent != null) {
				((Activity) context).startActivity(myIntent);
				// Finishing after startActivity closes the current screen, so it is not left on
				// the back stack behind the new one.
				if (finish) {
					((Activity) context).finish();
				}
			}
		} else if (type == UiEventType.PROGRESS_DIALOG.ordinal()) {
			((Activity) context).showDialog(0);
		} else if (type == UiEventType.PROGRESS_SHOW.ordinal()) {
			// Activities whose layout has no progress view are skipped silently.
			ProgressBar progressBar = (ProgressBar) ((Activity) context)
					.findViewById(R.id.progress);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		} else if (type == UiEventType.PROGRESS_HIDE.ordinal()) {
			ProgressBar progressBar = (ProgressBar) ((Activity) context)
					.findViewById(R.id.progress);
			if (progressBar != null) {
				// INVISIBLE keeps the bar's layout space, so the rest of the screen does not
				// shift.
				progressBar.setVisibility(View.INVISIBLE);
			}
		} else if (type == UiEventType.REFRESH.ordinal()) {
			// Invalidating the decor view redraws the whole window, and the dispatched focus gain
			// lets views react as if the window regained focus.
			View view = ((Activity) context).getWindow().getDecorView();
			if (view != null) {
				view.invalidate();
				view.dispatchWindowFocusChanged(true);
			}
		}
	}

}
