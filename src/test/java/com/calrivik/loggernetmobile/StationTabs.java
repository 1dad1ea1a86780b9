package com.calrivik.loggernetmobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Set-up shared by the Numeric and Historic tab tests: a logged-on station list, then the station screen. */
class StationTabs {
	final AppTestSupport host;
	final LoggerListActivity list;

	StationTabs() throws Exception {
		host = new AppTestSupport();
		list = host.loggedOnList();
	}

	/** The station screen as LoggerListActivity.showConnection opens it, showing the given tab. */
	ConnectedActivity open(String station, int type, int tab) {
		Intent intent = new Intent(list, ConnectedActivity.class)
				.putExtra("stnName", station).putExtra("stnType", type).putExtra("canConnect", true);
		ConnectedActivity a = Robolectric.buildActivity(ConnectedActivity.class, intent).setup().get();
		a.viewPager.setCurrentItem(tab);
		host.await(() -> a.numericFragment != null && (tab == ConnectedActivity.STATUS_TAB || a.historicFragment != null));
		return a;
	}

	/** The value the Numeric tab shows for a field (by its shown name), or null if it shows none. */
	static String row(NumericFragment f, String name) {
		for (String row : f.fieldValues) if (row.startsWith(name + "*")) return row.substring(name.length() + 1);
		return null;
	}

	/** The dialog an activity shows under a tag, once it is showing. */
	DialogFragment dialog(FragmentActivity a, String tag) {
		host.await(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** A long press on the field's row of the Numeric tab: the SetVariableDialog it opens. */
	SetVariableDialog longPress(ConnectedActivity a, NumericFragment f, String name) {
		ListView lv = (ListView) f.rootView.findViewById(R.id.list);
		int i = 0;
		while (!f.fieldValues.get(i).startsWith(name + "*")) i++;
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
		return (SetVariableDialog) dialog(a, "setVariable");
	}

	/** Runs the looper and the services for a while (a poll or two of the Numeric tab). */
	void pump(long ms) {
		long until = System.currentTimeMillis() + ms;
		host.await(() -> System.currentTimeMillis() > until);
	}

	static void ok(DialogFragment d) {
		((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();	// the dialog posts the click to its handler
	}
}
