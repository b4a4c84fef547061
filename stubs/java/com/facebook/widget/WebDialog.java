// Stand-in for the Facebook SDK 3.x (a sign-in service not rebuilt here).
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import java.util.ArrayList;

public class WebDialog extends Dialog {
	private static int sCount;

	/**
	 * Unlike the SDK, which loads Facebook's dialog page in a web view, this stub builds native
	 * views, with one checkbox per friend in Session.sFriends for requests. Its request and post
	 * ids come from one static counter shared by both dialogs.
	 */
	WebDialog(Context c, Bundle p, final OnCompleteListener l, final boolean requests) {
		super(c);
		LinearLayout root = new LinearLayout(c);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(c);
		text.setText(p.getString(requests ? "message" : "name"));
		root.addView(text);
		final ArrayList<CheckBox> boxes = new ArrayList<CheckBox>();
		for (GraphUser f : requests ? Session.sFriends : new ArrayList<GraphUser>()) {
			CheckBox b = new CheckBox(c);
			b.setText(f.getName());
			b.setTag(f.getId());
			boxes.add(b);
			root.addView(b);
		}
		Button ok = new Button(c);
		ok.setText(requests ? "Send" : "Post");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle values = new Bundle();
				if (requests) {
					values.putString("request", "req" + ++sCount);
					int i = 0;
					for (CheckBox b : boxes) {
						if (b.isChecked()) values.putString("to[" + i++ + "]", (String) b.getTag());
					}
				} else {
					values.putString("post_id", Session.sUser.getId() + "_" + ++sCount);
				}
				dismiss();
				l.onComplete(values, null);
			}
		});
		root.addView(ok);
		setContentView(root);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				l.onComplete(null, new FacebookOperationCanceledException("Dialog cancelled"));
			}
		});
	}

	public interface OnCompleteListener {
		public void onComplete(Bundle values, FacebookException error);
	}

	public static class BuilderBase {
		private final Context mContext;
		private final Bundle mParams;
		private OnCompleteListener mListener;
		BuilderBase(Context c, Bundle p) { mContext = c; mParams = p; }
		public BuilderBase setOnCompleteListener(OnCompleteListener l) { mListener = l; return this; }
		public WebDialog build() { return new WebDialog(mContext, mParams, mListener, this instanceof RequestsDialogBuilder); }
	}

	public static class RequestsDialogBuilder extends BuilderBase {
		public RequestsDialogBuilder(Context c, Session s, Bundle p) { super(c, p); }
	}

	public static class FeedDialogBuilder extends BuilderBase {
		public FeedDialogBuilder(Context c, Session s, Bundle p) { super(c, p); }
	}
}
